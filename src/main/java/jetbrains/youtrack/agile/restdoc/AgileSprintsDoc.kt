/*
 * Returns fixed description text for the board's associated sprints, ignoring the builder
 * argument.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

internal object AgileSprintsDoc : Function1<GapDocStringBuilder, String> {
    override operator fun invoke(doc: GapDocStringBuilder): String = "The set of sprints that are associated with the board."
}
