package jetbrains.youtrack.agile.sprint

import jetbrains.gap.resource.components.ReadOnlyResourceFactory
import jetbrains.gap.resource.components.impl.delegate.IterableValueResourceFactory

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
