/*
 * Returns fixed doc text for the operation that lists every agile board.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

private object GetAllBoardsDoc : (GapDocStringBuilder) -> String {
    override fun invoke(doc: GapDocStringBuilder): String = "Get the list of all available agile boards in the system."
}
