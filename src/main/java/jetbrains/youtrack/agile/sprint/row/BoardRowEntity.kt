package jetbrains.youtrack.agile.sprint.row

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.charisma.persistent.Issue
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.components.ResourceFactory
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.persistence.addIssue
import jetbrains.youtrack.agile.persistence.containsIssue
import jetbrains.youtrack.agile.persistence.isSwimlaneHidden
import jetbrains.youtrack.agile.persistence.removeIssue
import jetbrains.youtrack.agile.persistence.setSwimlaneHidden
import jetbrains.youtrack.agile.persistence.swimlane.DateAttributeValue
import jetbrains.youtrack.agile.persistence.swimlane.XdAttributeValue
import jetbrains.youtrack.agile.sprint.Board
import jetbrains.youtrack.agile.sprint.cell.BoardCell
import jetbrains.youtrack.agile.sprint.timetracking.TimeTrackingData
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.util.find
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.filter
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty

/**
 * Id of the row of issues that belong to no swimlane.
 */
const val ORPHAN_ROW_ID = "orphans"

/**
 * One row of a sprint's board: a swimlane or the orphan row. Cells are made by the board, one per
 * column, on the first read of any row's or column's cells.
 */
abstract class BoardRow(sprint: XdSprint? = null, @get:JsonIgnore open val board: Board? = null) : DelegateProvider<BoardRow>() {

    /**
     * Set by the board's swimlanes resource on rows that came with a request.
     */
    @get:JsonIgnore
    var _sprint: XdSprint? = sprint

    @get:JsonIgnore
    val sprint: XdSprint
        get() = _sprint!!

    open val name: String?
        get() = null

    abstract fun filterIssues(issues: XdQuery<XdIssue>): XdQuery<XdIssue>

    private var _cells: MutableCollection<BoardCell>? = null

    open val cells: Collection<BoardCell>
        get() {
            if (_cells == null) board?.loadCells()
            return _cells ?: emptyList()
        }

    fun addCell(cell: BoardCell) {
        if (_cells == null) {
            _cells = mutableListOf()
        }
        _cells!!.add(cell)
    }

    /**
     * Filled by the board while it loads its issues; null when the board has no estimation field.
     */
    var timeTrackingData: TimeTrackingData<*>? = null

    /**
     * Kept per user.
     */
    open var collapsed: Boolean by delegate {
        object : PropertyDelegate<BoardRow, Boolean>() {
            override fun getValue(thisRef: BoardRow, property: KProperty<*>) = _sprint?.isSwimlaneHidden(entityLocalId) ?: false

            override fun setValue(thisRef: BoardRow, property: KProperty<*>, value: Boolean) {
                _sprint?.setSwimlaneHidden(entityLocalId, value)
            }
        }
    }

    override fun updateFrom(that: jetbrains.gap.resource.Entity) {
        super.updateFrom(that)
        apply(this, that, BoardRow::collapsed)
    }
}

/**
 * Gives rows out read-only: removal goes through the owning collection.
 */
class BoardRowIterator(private val iterator: Iterator<BoardRow>) : MutableIterator<BoardRow> {
    override fun hasNext() = iterator.hasNext()
    override fun next() = iterator.next()
    override fun remove() {
        throw UnsupportedOperationException()
    }
}

/**
 * A swimlane that is an issue; its cards are the issue's subtasks.
 */
open class IssueBasedSwimlane(private val xdIssue: XdIssue? = null, sprint: XdSprint? = null, board: Board? = null) : BoardRow(sprint, board) {

    constructor(xdIssue: XdIssue, board: Board) : this(xdIssue, board.sprint?.xdEntity, board)

    open var issue: Issue? by nullableDelegate { xdIssue?.let { XodusDatabase.wrap(Issue::class.java, it.entity) } }

    /**
     * The swimlane's issue; a row that came with a request names it through issue.
     */
    @get:JsonIgnore
    val swimlaneIssue: XdIssue?
        get() = xdIssue ?: issue?.find()?.xdEntity

    @get:JsonIgnore
    override val wrappedEntity: Entity?
        get() = swimlaneIssue?.entity

    override val name: String?
        get() = swimlaneIssue?.summary

    override fun filterIssues(issues: XdQuery<XdIssue>): XdQuery<XdIssue> {
        val swimlane = swimlaneIssue
        return issues.filter { it.parent == swimlane }
    }
}

/**
 * A swimlane of one value of the swimlane field.
 */
open class AttributeValueSwimlane(private val value: XdAttributeValue? = null, sprint: XdSprint? = null, board: Board? = null,
                                  private val matches: (XdAttributeValue, XdIssue) -> Boolean = { _, _ -> false }) : BoardRow(sprint, board) {

    @get:JsonIgnore
    override val wrappedEntity: Entity?
        get() = value?.entity

    override val name: String?
        get() = value?.name

    override fun filterIssues(issues: XdQuery<XdIssue>): XdQuery<XdIssue> {
        val value = this.value!!
        return issues.filter { matches(value, it) }
    }
}

/**
 * A swimlane of one day of the swimlane's date field; its id is that day.
 */
open class DateSwimlane(private val value: DateAttributeValue? = null, sprint: XdSprint? = null, board: Board? = null) : BoardRow(sprint, board) {

    override val id: String
        get() = value?.id?.toString() ?: super.id

    override val entityLocalId: Long
        get() = value!!.id

    override val name: String?
        get() = value?.name

    override fun filterIssues(issues: XdQuery<XdIssue>): XdQuery<XdIssue> = value!!.filterIssues(issues)
}

/**
 * The swimlanes of a board as its swimlane settings give them. Adding an issue swimlane puts its
 * issue into the sprint; removing one takes the issue and its subtasks out of the sprint.
 */
open class SprintSwimlanes(board: Board, private val rows: () -> List<BoardRow>) : BoardSwimlanes(board) {

    private val loaded: MutableList<BoardRow> by lazy(LazyThreadSafetyMode.NONE) { rows().toMutableList() }

    override val swimlanes: Collection<BoardRow>
        get() = loaded

    override val numberOfOrdered: Int
        get() = board.sprint!!.xdEntity.swimlanesSortOrder.orderedEntityContainers.count()

    override fun add(element: BoardRow): Boolean {
        if (loaded.any { it.id == element.id }) {
            return false
        }
        val sprint = board.sprint!!.xdEntity
        element._sprint = sprint
        // Only an issue that the settings make a swimlane can be added; it joins the sprint too.
        val issue = (element as? IssueBasedSwimlane)?.swimlaneIssue
        if (issue == null || !sprint.agile.swimlaneSettingsLogic.isSwimlane(issue)) {
            return false
        }
        if (!sprint.containsIssue(issue)) {
            sprint.agile.assertCanChangeIssueSprint(issue)
            sprint.addIssue(issue)
        }
        loaded.add(element)
        return true
    }

    override fun remove(element: BoardRow): Boolean {
        val row = loaded.firstOrNull { it.id == element.id } ?: return false
        loaded.remove(row)
        if (row is IssueBasedSwimlane) {
            row.swimlaneIssue?.let { issue ->
                val sprint = board.sprint!!.xdEntity
                sprint.agile.assertCanChangeIssueSprint(issue)
                sprint.removeIssue(issue)
            }
        }
        return true
    }

    override fun clear() {
        loaded.toList().forEach { remove(it) }
    }
}

/**
 * The board's swimlanes sub-resource: adds, removes and lists rows.
 */
object BoardSwimlanesResourceFactory : ResourceFactory<Board, MutableCollection<BoardRow>> {
    override fun getSubResourceForEntity(parent: Board, property: KMutableProperty1<Board, MutableCollection<BoardRow>>, meta: MetaData): Any =
            BoardSwimlanesSubResource(parent, property, meta, parent, property, meta)
}
