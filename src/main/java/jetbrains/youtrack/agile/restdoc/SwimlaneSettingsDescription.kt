/*
 * Supplies a fixed sentence describing the settings of the board's swimlanes and ignores the
 * builder it is given.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

object SwimlaneSettingsDescription : (GapDocStringBuilder) -> String {
  override fun invoke(ctx: GapDocStringBuilder) = "Settings of the board swimlanes."
}
