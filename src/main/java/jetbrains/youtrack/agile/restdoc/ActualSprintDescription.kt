/*
 * Supplies a fixed sentence about the sprint current for today's date and ignores the builder it
 * is given.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

object ActualSprintDescription : (GapDocStringBuilder) -> String {
  override fun invoke(ctx: GapDocStringBuilder) = "A sprint that is actual for the current date."
}
