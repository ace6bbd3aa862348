/*
 * Returns the fixed sentence on creating a sprint; CreateSprintDetails passes it to the builder
 * through its p call.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

object CreateSprintDescription : (GapDocStringBuilder) -> String {
  override fun invoke(ctx: GapDocStringBuilder): String {
    return "Create a new sprint for the specified agile board."
  }
}
