package jetbrains.youtrack.agile.persistence.swimlane

import jetbrains.charisma.keyword.predefinedFieldService
import jetbrains.charisma.persistent.sortOrder.EntitySortOrder
import jetbrains.youtrack.agile.Localization
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.sprint.Board
import jetbrains.youtrack.agile.sprint.order.AttributeValueSwimlanesOrder
import jetbrains.youtrack.agile.sprint.order.FixedSwimlanesOrder
import jetbrains.youtrack.agile.sprint.row.AttributeValueSwimlane
import jetbrains.youtrack.agile.sprint.row.BoardRow
import jetbrains.youtrack.agile.sprint.row.DateSwimlane
import jetbrains.youtrack.agile.sprint.row.OrphanRow
import jetbrains.youtrack.agile.sprint.row.SprintSwimlanes
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.gaprest.db.util.asIterable
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import java.time.LocalDate
import javax.ws.rs.BadRequestException

private const val DAY_MILLIS = 24L * 60 * 60 * 1000

/**
 * Rows in the sprint's swimlane order; rows the order doesn't know keep their place after the
 * known ones.
 */
internal fun <R : BoardRow> XdSprint.inSwimlaneOrder(rows: List<R>): List<R> {
    val order = swimlanesSortOrder.sortOrder
    return rows.sortedBy { row -> order.indexOf(row.entityLocalId).takeIf { it >= 0 } ?: Int.MAX_VALUE }
}

/**
 * The logic of a board without swimlanes: every card is in the orphan row.
 */
class NoSwimlanesLogic : SwimlaneSettingsLogic {
    override fun filterOrphans(issues: XdQuery<XdIssue>, sprint: XdSprint): XdQuery<XdIssue> = issues

    override fun getSwimlaneId(issue: XdIssue, sprint: XdSprint): Long = XdSwimlaneSettings.NO_SWIMLANE_ID

    override fun getSwimlanes(board: Board): MutableCollection<BoardRow> = SprintSwimlanes(board) { emptyList() }

    override fun getSwimlaneOrder(board: Board): EntitySortOrder<out BoardRow> = FixedSwimlanesOrder(board)

    override fun asSwimlane(issue: XdIssue, sprint: XdSprint, issues: Iterable<*>?): BoardRow = OrphanRow(sprint)

    override fun getRow(issue: XdIssue, sprint: XdSprint): BoardRow = OrphanRow(sprint)

    override fun addIssueToSwimlane(issue: XdIssue, swimlaneId: Long) {
        throw LocalizedBadRequestException("BoardUtil.No_Swimlanes")
    }

    override fun makeOrphan(sprint: XdSprint, issue: XdIssue) {}

    override fun getMakeOrphanMessage(issue: XdIssue): String? = null
}

/**
 * Swimlanes that are values of a field: no issue is a swimlane, and an issue is in the swimlane of
 * the first value that matches its own value of the field.
 */
abstract class AttributeBasedSettingsLogic(protected val settings: XdAttributeBasedSwimlaneSettings) : SwimlaneSettingsLogic {
    /** The orphan row clears the custom field. */
    override fun makeOrphan(sprint: XdSprint, issue: XdIssue) {
        settings.assertCanUpdateField(issue)
        settings.field!!.setValue(issue, null)
    }

    /**
     * A field that can't be empty in the issue's project keeps the issue out of the orphan row.
     */
    override fun getMakeOrphanMessage(issue: XdIssue): String? {
        val projectField = settings.field?.getProjectCustomField(issue.project) ?: return null
        return if (projectField.canBeEmpty) null else Localization.cantEditField(issue.idReadable)
    }

    /**
     * The issue's value of the swimlane field.
     */
    protected abstract fun valueOf(issue: XdIssue): Any?

    override fun filterOrphans(issues: XdQuery<XdIssue>, sprint: XdSprint): XdQuery<XdIssue> =
            issues.filter { findValue(it) == null }

    protected open fun findValue(issue: XdIssue): XdAttributeValue? {
        val value = valueOf(issue) ?: return null
        return settings.values.asSequence().firstOrNull { it.matches(value) }
    }

    override fun getSwimlaneId(issue: XdIssue, sprint: XdSprint): Long =
            findValue(issue)?.entityId?.localId ?: XdSwimlaneSettings.NO_SWIMLANE_ID

    override fun getSwimlanes(board: Board): MutableCollection<BoardRow> = SprintSwimlanes(board) {
        val sprint = board.sprint!!.xdEntity
        sprint.inSwimlaneOrder(settings.values.asIterable().sortedBy { it.entityId.localId }.map { row(it, sprint, board) })
    }

    private fun row(value: XdAttributeValue, sprint: XdSprint, board: Board?): BoardRow =
            AttributeValueSwimlane(value, sprint, board) { v, issue -> valueOf(issue)?.let { v.matches(it) } ?: false }

    override fun getSwimlaneOrder(board: Board): EntitySortOrder<out BoardRow> = AttributeValueSwimlanesOrder(board)

    override fun asSwimlane(issue: XdIssue, sprint: XdSprint, issues: Iterable<*>?): BoardRow = getRow(issue, sprint)

    override fun getRow(issue: XdIssue, sprint: XdSprint): BoardRow =
            findValue(issue)?.let { row(it, sprint, null) } ?: OrphanRow(sprint)

    protected fun findValueById(swimlaneId: Long): XdAttributeValue =
            settings.values.asSequence().firstOrNull { it.entityId.localId == swimlaneId }
                    ?: throw LocalizedBadRequestException("BoardSwimlane.cant_add_row_to_the_board")
}

/**
 * Swimlanes of the issues' projects. An issue can't be moved to another project on the board.
 */
class ProjectBasedSettingsLogic(settings: XdAttributeBasedSwimlaneSettings) : AttributeBasedSettingsLogic(settings) {
    override fun valueOf(issue: XdIssue): Any? = issue.project

    override fun addIssueToSwimlane(issue: XdIssue, swimlaneId: Long) {
        if (findValueById(swimlaneId).matches(issue.project).not()) {
            throw BadRequestException(Localization.cantEditField(issue.idReadable))
        }
    }

    override fun makeOrphan(sprint: XdSprint, issue: XdIssue) {
        throw BadRequestException(Localization.cantEditField(issue.idReadable))
    }

    /**
     * Every issue has a project, so none can be an orphan.
     */
    override fun getMakeOrphanMessage(issue: XdIssue): String? = Localization.cantEditField(issue.idReadable)
}

/**
 * Swimlanes of the values of a single-value field (a bundle or a user field). Moving a card sets
 * the field.
 */
class BundleFieldSettingsLogic(settings: XdAttributeBasedSwimlaneSettings) : AttributeBasedSettingsLogic(settings) {
    override fun valueOf(issue: XdIssue): Any? = settings.field?.getValue(issue)

    override fun addIssueToSwimlane(issue: XdIssue, swimlaneId: Long) {
        val value = findValueById(swimlaneId)
        settings.assertCanUpdateField(issue)
        val fieldValue = value.getValueForProject(issue.project)
                ?: throw LocalizedBadRequestException("CellIssuesOrder.cant_set_value_to_this_issue")
        settings.field!!.setValue(issue, fieldValue)
    }

}

/**
 * One day of a date swimlane: the issues whose date falls on that day (in UTC). The id is the
 * number of the day since 1970-01-01.
 */
class DateAttributeValue(val settings: XdAttributeBasedSwimlaneSettings, val id: Long, private val dateOf: (XdIssue) -> Long?) {
    val name: String
        get() = LocalDate.ofEpochDay(id).toString()

    fun filterIssues(issues: XdQuery<XdIssue>): XdQuery<XdIssue> = issues.filter { dateOf(it)?.let { date -> dayOf(date) } == id }

    companion object {
        fun dayOf(date: Long): Long = Math.floorDiv(date, DAY_MILLIS)
    }
}

/**
 * Swimlanes of the days of a date: one row for each day that a sprint issue has, earliest first;
 * issues without the date are orphans.
 */
abstract class DateSettingsLogic(settings: XdAttributeBasedSwimlaneSettings) : AttributeBasedSettingsLogic(settings) {

    protected abstract fun dateOf(issue: XdIssue): Long?

    override fun valueOf(issue: XdIssue): Any? = dateOf(issue)

    override fun filterOrphans(issues: XdQuery<XdIssue>, sprint: XdSprint): XdQuery<XdIssue> = issues.filter { dateOf(it) == null }

    override fun getSwimlaneId(issue: XdIssue, sprint: XdSprint): Long =
            dateOf(issue)?.let { DateAttributeValue.dayOf(it) } ?: XdSwimlaneSettings.NO_SWIMLANE_ID

    override fun getSwimlanes(board: Board): MutableCollection<BoardRow> = SprintSwimlanes(board) {
        val sprint = board.sprint!!.xdEntity
        sprint.agile.sprintLogic.getIssues(sprint).asIterable()
                .mapNotNull { dateOf(it)?.let { date -> DateAttributeValue.dayOf(date) } }
                .distinct()
                .sorted()
                .map { DateSwimlane(DateAttributeValue(settings, it, ::dateOf), sprint, board) }
    }

    /**
     * Days keep their order.
     */
    override fun getSwimlaneOrder(board: Board): EntitySortOrder<out BoardRow> =
            FixedSwimlanesOrder(board, "IssueBasedSwimlanesOrder.cant_identify_swimlane")

    override fun getRow(issue: XdIssue, sprint: XdSprint): BoardRow {
        val id = getSwimlaneId(issue, sprint)
        return if (id == XdSwimlaneSettings.NO_SWIMLANE_ID) OrphanRow(sprint) else DateSwimlane(DateAttributeValue(settings, id, ::dateOf), sprint, null)
    }
}

/**
 * Days of the issues' creation or resolution; these dates can't be changed from the board.
 */
class DatePredefinedFieldSettingsLogic(settings: XdAttributeBasedSwimlaneSettings) : DateSettingsLogic(settings) {
    override fun dateOf(issue: XdIssue): Long? =
            if (settings.filterField == predefinedFieldService.resolvedDate) issue.resolved else issue.created

    override fun addIssueToSwimlane(issue: XdIssue, swimlaneId: Long) {
        throw BadRequestException(Localization.cantEditField(issue.idReadable))
    }

    override fun makeOrphan(sprint: XdSprint, issue: XdIssue) {
        throw BadRequestException(Localization.cantEditField(issue.idReadable))
    }

    override fun getMakeOrphanMessage(issue: XdIssue): String? = Localization.cantEditField(issue.idReadable)
}

/**
 * Days of a date custom field. Moving a card to a day sets the date to that day, keeping the time
 * of day; moving it to the orphan row clears it.
 */
class DateCustomFieldSettingsLogic(settings: XdAttributeBasedSwimlaneSettings) : DateSettingsLogic(settings) {
    override fun dateOf(issue: XdIssue): Long? = settings.field?.getValue(issue) as? Long

    override fun addIssueToSwimlane(issue: XdIssue, swimlaneId: Long) {
        settings.assertCanUpdateField(issue)
        val timeOfDay = dateOf(issue)?.let { Math.floorMod(it, DAY_MILLIS) } ?: 0L
        settings.field!!.setValue(issue, swimlaneId * DAY_MILLIS + timeOfDay)
    }
}
