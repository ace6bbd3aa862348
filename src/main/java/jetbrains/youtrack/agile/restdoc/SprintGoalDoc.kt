/*
 * Returns fixed doc text for the goal field of a sprint.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

private object SprintGoalDoc : (GapDocStringBuilder) -> String {
    override fun invoke(doc: GapDocStringBuilder): String = "Goal of the sprint."
}
