/*
 * Exposes a board's swimlane rows as both a Sequence and a MutableCollection. All reads and
 * iteration go to the abstract swimlanes collection, and iteration is wrapped in BoardRowIterator.
 * Bulk add and remove loop over single-element add and remove, which subclasses supply.
 */
package jetbrains.youtrack.agile.sprint.row

import jetbrains.youtrack.agile.sprint.Board

abstract class BoardSwimlanes(open val board: Board) : Sequence<BoardRow>, MutableCollection<BoardRow>{

    abstract val numberOfOrdered: Int
    abstract val swimlanes: Collection<BoardRow>

    override val size: Int
        get() = swimlanes.size
    override fun isEmpty(): Boolean = swimlanes.isEmpty()
    override fun contains(element: BoardRow): Boolean {
        return swimlanes.contains(element)
    }
    override fun containsAll(elements: Collection<BoardRow>): Boolean {
        return swimlanes.containsAll(elements)
    }
    override fun iterator(): MutableIterator<BoardRow> {
        return BoardRowIterator(swimlanes.iterator())
    }

    override fun addAll(elements: Collection<BoardRow>): Boolean {
        // add(e) is placed before || so it runs for every element. With mod first,
        // short-circuiting would skip all adds after the first change. The result is true if any
        // add changed the collection.
        return elements.fold(false) {mod, e ->
            add(e) || mod
        }
    }

    override fun removeAll(elements: Collection<BoardRow>): Boolean {
        return elements.fold(false) {mod, e ->
            remove(e) || mod
        }
    }

    override fun retainAll(elements: Collection<BoardRow>): Boolean {
        // Retaining a subset is not supported for swimlanes.
        throw UnsupportedOperationException()
    }
}
