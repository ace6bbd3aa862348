/*
 * Fills in the doc of the board update method: permissions, an id path segment, doc text, then a
 * sample whose request and response bodies are read from container through this object.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocContainer
import jetbrains.youtrack.gaprest.doc.model.GapMethodDocRef

class UpdateResourceMethod(private val agileId: String,
                                  val container: GapDocContainer) : Function1<GapMethodDocRef, Unit> {
    override operator fun invoke(update: GapMethodDocRef) {
        update.permissions(AgileRestDocUpdatePermissions)
        (object : () -> String {
            // Gives agileId as the segment value whenever it is asked for.
            override operator fun invoke(): String = agileId
        }).let { update.pathSegment("id", it) }
        update.doc(AgileRestDocUpdateDoc)
        update.sample(UpdateResourceSample(this))
    }
}
