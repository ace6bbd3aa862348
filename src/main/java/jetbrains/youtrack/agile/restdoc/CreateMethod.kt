/*
 * Fills a method doc reference with CreatePermissions, CreateDoc and a CreateSample that keeps
 * this instance, so the sample's body readers can reach container.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocContainer
import jetbrains.youtrack.gaprest.doc.model.GapMethodDocRef

class CreateMethod(val container: GapDocContainer) : (GapMethodDocRef) -> Unit {
    override fun invoke(ref: GapMethodDocRef) {
        ref.permissions(CreatePermissions)
        ref.doc(CreateDoc)
        ref.sample(CreateSample(this))
    }
}
