/*
 * Fills in the doc of the board get-by-id method: permissions, an id path segment, doc text, then
 * a sample whose response body is read from container through this object.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocContainer
import jetbrains.youtrack.gaprest.doc.model.GapMethodDocRef

class GetByIdResourceMethod(private val agileId: String,
                                  val container: GapDocContainer) : Function1<GapMethodDocRef, Unit> {
    override operator fun invoke(get: GapMethodDocRef) {
        get.permissions(AgileRestDocGetPermissions)
        (object : () -> String {
            // Gives agileId as the segment value whenever it is asked for.
            override operator fun invoke(): String = agileId
        }).let { get.pathSegment("id", it) }
        get.doc(AgileRestDocGetDoc)
        get.sample(GetByIdResourceSample(this))
    }
}
