/*
 * Fills a method doc reference with GetByIdPermissions, an "id" path segment whose lambda returns
 * the constructor's sprintId, GetByIdDoc and a GetByIdSample that keeps this instance.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocContainer
import jetbrains.youtrack.gaprest.doc.model.GapMethodDocRef

class GetByIdMethod(private val sprintId: String, val container: GapDocContainer) : (GapMethodDocRef) -> Unit {
    override fun invoke(ref: GapMethodDocRef) {
        ref.permissions(GetByIdPermissions)
        ref.pathSegment("id") { sprintId }

        ref.doc(GetByIdDoc)
        ref.sample(GetByIdSample(this))
    }
}
