/*
 * Returns the board-update permission sentence that DeleteSprintRef registers through its
 * permissions call.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

object DeleteSprintPermissions : (GapDocStringBuilder) -> String {
  override fun invoke(ctx: GapDocStringBuilder): String {
    return "The user must have permissions to update the board."
  }
}
