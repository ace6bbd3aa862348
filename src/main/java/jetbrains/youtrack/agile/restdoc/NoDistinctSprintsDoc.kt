/*
 * Returns fixed doc text for a board flag that hides sprints in the UI while the API shows one
 * active sprint.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

private object NoDistinctSprintsDoc : (GapDocStringBuilder) -> String {
    override fun invoke(doc: GapDocStringBuilder): String = "If true, agile board has no distinct sprints in UI. However, in API it will look like it has only one active (not-archived) sprint."
}
