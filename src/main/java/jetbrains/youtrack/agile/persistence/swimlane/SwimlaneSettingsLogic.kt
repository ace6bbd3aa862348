package jetbrains.youtrack.agile.persistence.swimlane

import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.sprint.Board
import jetbrains.youtrack.agile.sprint.row.BoardRow
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.charisma.persistent.sortOrder.EntitySortOrder
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.emptyQuery

/**
 * How a board splits its issues into swimlanes. A swimlane id is the local id of the entity (or
 * value) the row stands for; issues of no swimlane have [XdSwimlaneSettings.NO_SWIMLANE_ID] and
 * go to the orphan row. Unless a logic says otherwise, no issue is a swimlane nor can be made one.
 */
interface SwimlaneSettingsLogic {
    /**
     * Problems of the settings that make the board invalid.
     */
    val configurationErrors: List<String>
        get() = emptyList()

    /**
     * Tells whether an issue is a swimlane itself (and so is no card on the board).
     */
    fun getSwimlaneFilter(): (XdIssue) -> Boolean = { false }

    fun isSwimlane(issue: XdIssue): Boolean = getSwimlaneFilter().invoke(issue)

    /**
     * With swimlanes true, the issues that are swimlanes; otherwise the issues shown as cards.
     */
    fun filterSwimlanes(issues: XdQuery<XdIssue>, swimlanes: Boolean): XdQuery<XdIssue> =
            if (swimlanes) XdIssue.emptyQuery() else issues

    /**
     * The issues of the orphan row of the sprint.
     */
    fun filterOrphans(issues: XdQuery<XdIssue>, sprint: XdSprint): XdQuery<XdIssue>

    fun getSwimlaneId(issue: XdIssue, sprint: XdSprint): Long

    /**
     * The rows of the board, in the order of the sprint.
     */
    fun getSwimlanes(board: Board): MutableCollection<BoardRow>

    fun getSwimlaneOrder(board: Board): EntitySortOrder<out BoardRow>

    /**
     * The row that an issue which is a swimlane stands for.
     */
    fun asSwimlane(issue: XdIssue, sprint: XdSprint, issues: Iterable<*>?): BoardRow

    /**
     * The row the card of an issue is in.
     */
    fun getRow(issue: XdIssue, sprint: XdSprint): BoardRow

    fun addIssueToSwimlane(issue: XdIssue, swimlaneId: Long)

    fun makeOrphan(sprint: XdSprint, issue: XdIssue)

    /**
     * Why the issue can't be moved to the orphan row; null when it can.
     */
    fun getMakeOrphanMessage(issue: XdIssue): String?

    fun canCreateSwimlaneIssue(): Boolean = false

    fun canCreateSwimlaneIssueInProject(project: XdProject): Boolean = false

    /**
     * Turns an issue into a swimlane.
     */
    fun makeSwimlane(issue: XdIssue) {}

    /**
     * Turns a swimlane issue into a card.
     */
    fun makeTask(issue: XdIssue) {}
}
