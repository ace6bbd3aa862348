/*
 * Follows GetByIdMethod's steps with UpdatePermissions, an "id" path segment whose lambda returns
 * sprintId, UpdateDoc and an UpdateSample that keeps this instance.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocContainer
import jetbrains.youtrack.gaprest.doc.model.GapMethodDocRef

class UpdateMethod(private val sprintId: String, val container: GapDocContainer) : (GapMethodDocRef) -> Unit {
    override fun invoke(ref: GapMethodDocRef) {
        ref.permissions(UpdatePermissions)
        ref.pathSegment("id") { sprintId }

        ref.doc(UpdateDoc)
        ref.sample(UpdateSample(this))
    }
}
