package jetbrains.youtrack.agile.sprint

import jetbrains.gap.resource.components.ReadOnlyResourceFactory
import jetbrains.gap.resource.components.impl.delegate.IterableValueResourceFactory
import jetbrains.youtrack.agile.sprint.row.BoardRow

/**
 * The columns of a board: GET lists them, `{id}` is one column with its cells.
 */
object BoardColumnsResourceFactory : ReadOnlyResourceFactory<Any?, Any?> by IterableValueResourceFactory()

/**
 * The cells of a board column: GET lists them, `{id}` is one cell.
 */
object ColumnCellResourceFactory : ReadOnlyResourceFactory<Any?, Any?> by IterableValueResourceFactory()

/**
 * What an update of a board column may change: only the user's collapsed state.
 */
val boardColumnUpdateFrom = BoardColumn::collapsed

/**
 * The rows of a board, as its swimlane settings give them.
 */
fun swimlanesInitializer(board: Board): MutableCollection<BoardRow> =
        board.sprint!!.agile!!.xdEntity.swimlaneSettingsLogic.getSwimlanes(board)

/**
 * Rows the user collapsed are left out of the trimmed swimlanes.
 */
val trimmedSwimlaneFilter: (BoardRow) -> Boolean = { !it.collapsed }
