/*
 * Keeps a board cell's issues in the cell's custom sort order, calling the abstract load() on
 * first iteration or count while issuesLoaded is false.
 */
package jetbrains.youtrack.agile.sprint.cell

import jetbrains.charisma.persistent.Issue
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.sprint.getCellIssuesSortOrder
import jetbrains.youtrack.core.persistent.order.OrderedEntityContainersIterable

abstract class BaseBoardCellIssuesWithCustomOrder(override val cell: BoardCell) : IBoardCellIssues {
    override var issuesLoaded: Boolean = false
    // -1 means the count has not been computed yet
    private var orderedIssuesCount = -1

    /**
     * Created once, from the cell, when this object is constructed; addIssue appends to it and
     * both readers read from it.
     */
    val sortedIssues: OrderedEntityContainersIterable<Issue> = cell.getCellIssuesSortOrder()

    override val iterable: Iterable<Entity> get() {
        if(!issuesLoaded){
            load()
        }

        // Unwraps each sorted issue to its store entity, building a new list on every read.
        return sortedIssues.map { it.getEntity() }
    }

    abstract protected fun load()

    override fun addIssue(element: Issue) {
        sortedIssues.add(element)
    }

    fun getOrderedIssuesCount(): Int {
        if (orderedIssuesCount != -1) {
            return orderedIssuesCount
        }

        if (!issuesLoaded) {
            load()
        }
        val manuallySortedItems = sortedIssues.getManuallySortedItems()
        // Counts only manually sorted entries whose value is non-null; the result is cached, so
        // issues added afterwards leave it unchanged.
        orderedIssuesCount = manuallySortedItems.values.filterNotNull().count()
        return orderedIssuesCount
    }
}
