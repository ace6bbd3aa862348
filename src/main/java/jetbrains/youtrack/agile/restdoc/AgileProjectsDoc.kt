/*
 * Returns fixed description text for the board's associated projects collection, ignoring the
 * builder argument.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

internal object AgileProjectsDoc : Function1<GapDocStringBuilder, String> {
    override operator fun invoke(doc: GapDocStringBuilder): String = "A collection of projects associated with the board."
}
