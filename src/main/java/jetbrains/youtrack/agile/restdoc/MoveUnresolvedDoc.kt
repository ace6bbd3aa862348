/*
 * Returns fixed doc text for the sprint attribute that moves unresolved issues into a newly
 * created sprint.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

private object MoveUnresolvedDoc : (GapDocStringBuilder) -> String {
    override fun invoke(doc: GapDocStringBuilder): String = "If you provide this attribute when you create a new sprint, then all unresolved issues from this sprint will be moved to the newly created sprint."
}
