/*
 * Returns the fixed sentence describing an update to one sprint of a board.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

object UpdateSprintDescription : (GapDocStringBuilder) -> String {
  override fun invoke(ctx: GapDocStringBuilder): String {
    return "Update the specific sprint of the agile board."
  }
}
