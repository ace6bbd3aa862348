/*
 * Returns fixed doc text for the count of unresolved issues on a sprint.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

private object UnresolvedIssuesCountDoc : (GapDocStringBuilder) -> String {
    override fun invoke(doc: GapDocStringBuilder): String = "Number of unresolved issues on this sprint."
}
