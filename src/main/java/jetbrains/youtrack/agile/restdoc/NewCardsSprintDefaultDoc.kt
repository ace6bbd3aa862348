/*
 * Returns fixed doc text for the default sprint of new cards, which applies only when isExplicit
 * is true.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

private object NewCardsSprintDefaultDoc : (GapDocStringBuilder) -> String {
    override fun invoke(doc: GapDocStringBuilder): String = "New cards are added to this sprint by default. This setting applies only if <code>isExplicit == true</code>."
}
