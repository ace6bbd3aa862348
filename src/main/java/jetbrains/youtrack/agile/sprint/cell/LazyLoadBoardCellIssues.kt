/*
 * Loads one board cell's issues on demand. The sprint's issues pass through the swimlane filter,
 * then the cell's row and column filters, then the logged-in user's permission check. The
 * remaining issues are appended to sortedIssues in iteration order, and issuesLoaded is set at the
 * end.
 */
package jetbrains.youtrack.agile.sprint.cell

import jetbrains.charisma.persistent.asIssue
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.permissions
import jetbrains.youtrack.agile.persistence.shouldSkipAsCardSubtask
import jetbrains.youtrack.core.persistent.issue.XdIssue
import kotlinx.dnq.toXd

class LazyLoadBoardCellIssues(cell: BoardCell) : BaseBoardCellIssuesWithCustomOrder(cell) {
    override fun load() {
        val agile = sprint.agile
        val logic = agile.swimlaneSettingsLogic
        val issues = logic.filterSwimlanes(agile.sprintLogic.getIssues(sprint), false)

        // The result is collected into a set so that the subtask check below can quickly test
        // whether a parent entity is among the visible issues.
        val visibleIssues = permissions.apply(
            loggedInUser,
            cell.column!!.filterIssues(cell.row!!.filterIssues(issues)).entityIterable
        ).toSet()

        visibleIssues.forEach {
            // subtasks shown on their parent's card are skipped when the parent is visible in this cell
            if (!sprint.shouldSkipAsCardSubtask(it.toXd<XdIssue>(), { issue: XdIssue -> visibleIssues.contains(issue.entity) }, logic)) {
                sortedIssues.add(it.asIssue)
            }
        }
        issuesLoaded = true
    }
}
