/*
 * Returns fixed doc text for a sprint flag that auto-adds new issues matching a board column.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

private object AutoAddIssuesDoc : (GapDocStringBuilder) -> String {
    override fun invoke(doc: GapDocStringBuilder): String = "If true, then new issues that match a column on this board are automatically added to this sprint."
}
