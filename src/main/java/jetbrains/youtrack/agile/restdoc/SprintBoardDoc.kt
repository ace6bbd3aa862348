/*
 * Returns fixed doc text for the sprint field that points to its owning agile board.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

private object SprintBoardDoc : (GapDocStringBuilder) -> String {
    override fun invoke(doc: GapDocStringBuilder): String = "The agile board that the sprint belongs to."
}
