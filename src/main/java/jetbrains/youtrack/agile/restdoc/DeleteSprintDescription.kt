/*
 * Returns the fixed sentence describing sprint deletion, which DeleteSprintRef passes to its doc
 * call.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

object DeleteSprintDescription : (GapDocStringBuilder) -> String {
  override fun invoke(ctx: GapDocStringBuilder): String {
    return "Delete the specific sprint from agile board."
  }
}
