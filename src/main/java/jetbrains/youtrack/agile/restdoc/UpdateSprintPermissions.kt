/*
 * Returns the fixed sentence stating that updating a sprint requires permission to update the
 * board.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

object UpdateSprintPermissions : (GapDocStringBuilder) -> String {
  override fun invoke(ctx: GapDocStringBuilder): String {
    return "The user must have permissions to update the board."
  }
}
