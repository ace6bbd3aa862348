/*
 * Returns a fixed sentence stating that the user must have permission to read the board.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

object ReadBoardPermissions : (GapDocStringBuilder) -> String {
  override fun invoke(ctx: GapDocStringBuilder): String {
    return "The user must have permissions to read the board."
  }
}
