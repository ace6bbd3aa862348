/*
 * Returns a fixed sentence describing how to get the settings of one sprint of a board.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

object GetSprintDescription : (GapDocStringBuilder) -> String {
  override fun invoke(ctx: GapDocStringBuilder): String {
    return "Get settings of the specific sprint of the agile board."
  }
}
