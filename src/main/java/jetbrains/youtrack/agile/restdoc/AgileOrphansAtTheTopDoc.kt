/*
 * Returns fixed text describing whether the orphans swimlane sits above or below the other
 * swimlanes, ignoring the builder argument.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

internal object AgileOrphansAtTheTopDoc : Function1<GapDocStringBuilder, String> {
    override operator fun invoke(doc: GapDocStringBuilder): String = "When true, the orphan swimlane is placed at the top of the board. Otherwise, the orphans swimlane is located below all other swimlanes."
}
