/*
 * Supplies a fixed sentence describing the board's column settings and ignores the builder it is
 * given.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

object ColumnSettingsDescription : (GapDocStringBuilder) -> String {
  override fun invoke(ctx: GapDocStringBuilder) = "Column settings of the board."
}
