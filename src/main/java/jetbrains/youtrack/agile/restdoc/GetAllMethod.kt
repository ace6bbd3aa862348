/*
 * Fills a method doc reference with GetAllDoc and a GetAllSample that keeps this instance; unlike
 * CreateMethod, it sets no permissions.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocContainer
import jetbrains.youtrack.gaprest.doc.model.GapMethodDocRef

class GetAllMethod(val container: GapDocContainer) : (GapMethodDocRef) -> Unit {
    override fun invoke(ref: GapMethodDocRef) {
        ref.doc(GetAllDoc)
        ref.sample(GetAllSample(this))
    }
}
