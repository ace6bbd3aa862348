/*
 * Returns fixed description text for the flag that lets anyone who can update the board's projects
 * update the board.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

internal object AgileUpdateableByProjectBasedDoc : Function1<GapDocStringBuilder, String> {
    override operator fun invoke(doc: GapDocStringBuilder): String = "When true, anyone who can update the associated projects can update the board."
}
