/*
 * Returns fixed description text for the resource that handles a specific agile board's sprints,
 * ignoring the builder.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

internal object SprintResourceDoc : Function1<GapDocStringBuilder, String> {
    override operator fun invoke(doc: GapDocStringBuilder): String = "This resource lets you work with sprints of the specific agile board."
}
