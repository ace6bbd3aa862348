/*
 * Returns fixed text for the flag that makes the board visible to everyone who can view all its
 * projects.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

internal object AgileVisibleForProjectBasedDoc : Function1<GapDocStringBuilder, String> {
    override operator fun invoke(doc: GapDocStringBuilder): String = "When true, the board is visible to everyone who can view all projects that are associated with the board."
}
