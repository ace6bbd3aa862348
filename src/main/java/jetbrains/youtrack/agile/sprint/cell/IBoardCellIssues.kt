/*
 * Defines the issue collection behind a board cell, mapping its add and remove onto sprint
 * membership. Adding puts an issue into the sprint if it is absent, turns it into a swimlane task
 * when the swimlane filter accepts it, and then moves it to the cell's row and column. Removing
 * takes the issue out of the sprint entirely.
 */
package jetbrains.youtrack.agile.sprint.cell

import jetbrains.charisma.persistent.Issue
import jetbrains.exodus.query.QueryEngine
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.persistence.addIssue
import jetbrains.youtrack.agile.persistence.containsIssue
import jetbrains.youtrack.agile.persistence.moveIssue
import jetbrains.youtrack.agile.persistence.removeIssue
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.gaprest.db.DatabaseEntities

import kotlin.reflect.KClass

import kotlinx.dnq.toXd

interface IBoardCellIssues : DatabaseEntities<Issue> {
    override val entityType: KClass<out Issue>
        get() = Issue::class

    override val queryEngine: QueryEngine
        get() = LegacyStoreContainer.getStore().queryEngine

    val cell: BoardCell

    val sprint: XdSprint
        get() = cell.sprint

    /**
     * Checked by CellIssuesOrder.findLeading to choose between this collection and a
     * LazyLoadBoardCellIssues.
     */
    var issuesLoaded: Boolean

    fun addIssue(element: Issue)

    override fun add(element: Issue): Boolean {
        val issue = element.xdEntity
        // The permission check runs only when the issue is not yet in the sprint.
        if (!sprint.containsIssue(issue)) {
            sprint.agile.assertCanChangeIssueSprint(issue)
            sprint.addIssue(issue)

        }
        sprint.agile.swimlaneSettingsLogic.let {
            if (it.getSwimlaneFilter().invoke(issue)) {
                it.makeTask(issue)
            }
        }
        sprint.moveIssue(issue, cell.row!!.entityLocalId, cell.column!!.agileColumn!!.xdEntity)
        // Always reports true, even when the issue was already in the sprint.
        return true
    }

    override fun remove(element: Issue): Boolean {
        val issue = element.xdEntity
        sprint.agile.assertCanChangeIssueSprint(issue)
        sprint.removeIssue(issue)
        return true
    }

    override fun clear() {
        for (element in iterable) {
            // Each iterated issue leaves the sprint itself, not just this cell.
            sprint.removeIssue(element.toXd())
        }
    }
}
