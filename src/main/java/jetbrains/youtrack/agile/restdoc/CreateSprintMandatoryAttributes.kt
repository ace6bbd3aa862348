/*
 * Returns markup naming name as the only mandatory attribute; the emphasis and code tags are part
 * of the returned text.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

object CreateSprintMandatoryAttributes : (GapDocStringBuilder) -> String {
  override fun invoke(ctx: GapDocStringBuilder): String {
    return "<emphasis>Mandatory attributes:</emphasis> <code>name</code>."
  }
}
