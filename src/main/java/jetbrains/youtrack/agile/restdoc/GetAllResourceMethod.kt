/*
 * Fills a method doc reference with GetAllResourceDoc and a GetAllResourceSample that keeps this
 * instance, which gives the sample's reader access to container.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocContainer
import jetbrains.youtrack.gaprest.doc.model.GapMethodDocRef

class GetAllResourceMethod(val container: GapDocContainer) : (GapMethodDocRef) -> Unit {
    override fun invoke(ref: GapMethodDocRef) {
        ref.doc(GetAllResourceDoc)
        ref.sample(GetAllResourceSample(this))
    }
}
