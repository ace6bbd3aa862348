/*
 * Returns the fixed sentence describing how to get the list of all sprints of a board.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

object GetSprintsDescription : (GapDocStringBuilder) -> String {
  override fun invoke(ctx: GapDocStringBuilder): String {
    return "Get the list of all sprints of the agile board."
  }
}
