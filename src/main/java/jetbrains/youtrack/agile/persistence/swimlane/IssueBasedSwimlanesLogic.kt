package jetbrains.youtrack.agile.persistence.swimlane

import jetbrains.charisma.persistent.sortOrder.EntitySortOrder
import jetbrains.charisma.persistence.security.excludeDraftsAndDeleted
import jetbrains.charisma.persistent.permissions
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.persistence.containsIssue
import jetbrains.youtrack.agile.sprint.Board
import jetbrains.youtrack.agile.sprint.order.IssueBasedSwimlanesOrder
import jetbrains.youtrack.agile.sprint.row.BoardRow
import jetbrains.youtrack.agile.sprint.row.IssueBasedSwimlane
import jetbrains.youtrack.agile.sprint.row.OrphanRow
import jetbrains.youtrack.agile.sprint.row.SprintSwimlanes
import jetbrains.youtrack.api.customfields.DetalizationLevel
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.gaprest.db.util.asIterable
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.filter

/**
 * Swimlanes that are issues: an issue is a swimlane when its value of the settings' field is one of
 * the settings' values, and a card is in the swimlane of its parent issue.
 */
class IssueBasedSwimlanesLogic(private val settings: XdIssueBasedSwimlaneSettings) : SwimlaneSettingsLogic {

    private fun valueName(issue: XdIssue): String? {
        val value = settings.field.getValue(issue) ?: return null
        return settings.filterField.valueRenderer?.render(value, DetalizationLevel.PRIMITIVE_NO_LOCALIZATION)
    }

    override fun getSwimlaneFilter(): (XdIssue) -> Boolean {
        // The values are read once, so the filter can be used on many issues.
        val values = settings.stringValues.toSet()
        return { issue -> valueName(issue)?.let { values.contains(it) } ?: false }
    }

    override fun filterSwimlanes(issues: XdQuery<XdIssue>, swimlanes: Boolean): XdQuery<XdIssue> {
        val filter = getSwimlaneFilter()
        return issues.filter { filter(it) == swimlanes }
    }

    override fun filterOrphans(issues: XdQuery<XdIssue>, sprint: XdSprint): XdQuery<XdIssue> {
        val filter = getSwimlaneFilter()
        return issues.filter { !filter(it) && swimlaneOf(it, sprint, filter) == null }
    }

    /**
     * The parent of the issue when it is a swimlane in the sprint.
     */
    private fun swimlaneOf(issue: XdIssue, sprint: XdSprint, filter: (XdIssue) -> Boolean = getSwimlaneFilter()): XdIssue? =
            issue.parent?.takeIf { filter(it) && sprint.containsIssue(it) }

    override fun getSwimlaneId(issue: XdIssue, sprint: XdSprint): Long =
            swimlaneOf(issue, sprint)?.entityLocalId ?: XdSwimlaneSettings.NO_SWIMLANE_ID

    override fun getSwimlanes(board: Board): MutableCollection<BoardRow> = SprintSwimlanes(board) {
        val sprint = board.sprint!!.xdEntity
        val swimlanes = filterSwimlanes(permissions.excludeDraftsAndDeleted(sprint.agile.sprintLogic.getIssues(sprint)), true)
        sprint.inSwimlaneOrder(swimlanes.asIterable().map { IssueBasedSwimlane(it, sprint, board) })
    }

    override fun getSwimlaneOrder(board: Board): EntitySortOrder<out BoardRow> = IssueBasedSwimlanesOrder(board)

    override fun asSwimlane(issue: XdIssue, sprint: XdSprint, issues: Iterable<*>?): BoardRow = IssueBasedSwimlane(issue, sprint)

    override fun getRow(issue: XdIssue, sprint: XdSprint): BoardRow =
            swimlaneOf(issue, sprint)?.let { IssueBasedSwimlane(it, sprint) } ?: OrphanRow(sprint)

    /**
     * The card becomes a subtask of the swimlane issue.
     */
    override fun addIssueToSwimlane(issue: XdIssue, swimlaneId: Long) {
        issue.parent = XdIssue.all().asIterable().firstOrNull { it.entityLocalId == swimlaneId && isSwimlane(it) }
                ?: throw LocalizedBadRequestException("IssueBasedSwimlanesOrder.cant_identify_swimlane")
    }

    /**
     * The card stops being a subtask of its swimlane.
     */
    override fun makeOrphan(sprint: XdSprint, issue: XdIssue) {
        if (swimlaneOf(issue, sprint) != null) {
            issue.parent = null
        }
    }

    override fun getMakeOrphanMessage(issue: XdIssue): String? = null

    override fun canCreateSwimlaneIssue(): Boolean = settings.stringValues.any()

    override fun canCreateSwimlaneIssueInProject(project: XdProject): Boolean =
            settings.field.getProjectCustomField(project)?.let { it.createValueFromString(settings.stringValues.first()) != null } ?: false

    /**
     * Sets the field to the first of the settings' values.
     */
    override fun makeSwimlane(issue: XdIssue) {
        setValue(issue, settings.stringValues.firstOrNull())
    }

    /**
     * Sets the field to the default card type, or clears it when there is none.
     */
    override fun makeTask(issue: XdIssue) {
        setValue(issue, settings.defaultCardType)
    }

    private fun setValue(issue: XdIssue, name: String?) {
        val projectField = settings.field.getProjectCustomField(issue.project) ?: return
        settings.field.setValue(issue, name?.let { projectField.createValueFromString(it) })
    }
}
