/*
 * Returns a fixed sentence on the permission needed to create a sprint: the user must be able to
 * update the board.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

object CreateSprintPermissions : (GapDocStringBuilder) -> String {
  override fun invoke(ctx: GapDocStringBuilder): String {
    return "THe user must have permissions to update the board."
  }
}
