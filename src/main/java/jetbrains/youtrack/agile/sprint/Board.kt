/*
 * Builds the view model of one sprint's agile board: columns from the agile settings, swimlanes
 * plus an orphan row, and the issues matched by the board query. loadCells creates one cell per
 * row and column, and loadIssues then places each issue in a cell. An issue's column comes from
 * its column-field value name and its row from its swimlane id. Unresolved reported issues that
 * fit nowhere are counted in notOnBoardCount, and time tracking is summed per row and column.
 * updateFrom merges client edits to swimlanes and their order.
 */
package jetbrains.youtrack.agile.sprint

import com.fasterxml.jackson.annotation.JsonIgnore
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import javax.ws.rs.BadRequestException
import jetbrains.charisma.customfields.rest.CustomField
import jetbrains.charisma.main.isNotEmpty
import jetbrains.charisma.persistence.user.draft.DraftsProvider
import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.queries.asEntityIterable
import jetbrains.charisma.persistent.sortOrder.EntitySortOrder
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.PersistentStoreTransaction
import jetbrains.exodus.entitystore.iterate.EntityIterableBase
import jetbrains.gap.resource.components.impl.delegate.SingleValueResourceFactory
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.cachingReadOnlyDelegate
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.editableDelegate
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.agile.Localization
import jetbrains.youtrack.agile.persistence.getReportedIssues
import jetbrains.youtrack.agile.persistence.getReportedIssuesSorted
import jetbrains.youtrack.agile.persistence.shouldSkipAsCardSubtask
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.rest.agileProfileService
import jetbrains.youtrack.agile.settings.AgileColumn
import jetbrains.youtrack.agile.sprint.cell.BoardCell
import jetbrains.youtrack.agile.sprint.cell.OrderedBoardCell
import jetbrains.youtrack.agile.sprint.cell.UnorderedBoardCell
import jetbrains.youtrack.agile.sprint.row.BoardRow
import jetbrains.youtrack.agile.sprint.row.BoardSwimlanesResourceFactory
import jetbrains.youtrack.agile.sprint.row.OrphanRow
import jetbrains.youtrack.agile.sprint.timetracking.TimeTrackingData
import jetbrains.youtrack.agile.sprint.timetracking.TimeTrackingDataAccessor
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.util.asIterable
import jetbrains.youtrack.gaprest.db.util.create
import jetbrains.youtrack.gaprest.filters.gapRequest
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.intersect

/**
 * Nearly every member dereferences sprint with !!, so they all require a non-null sprint.
 */
open class Board(open val sprint: Sprint? = null, open val query: String? = query())
    : DelegateProvider<Board>() {

    override val id: String get() = sprint!!.id

    /**
     * Computed once per Board; first is the filtered issue query, and a non-empty second switches
     * the board to query sort order (see sortByQuery).
     */
    @get:JsonIgnore
    private val queryResult by lazy(LazyThreadSafetyMode.NONE) { sprint!!.xdEntity.getReportedIssuesSorted(query) }

    @get:JsonIgnore
    private val filteredByQuery: XdQuery<XdIssue> get() {
        return queryResult.first
    }

    /**
     * Set only by loadIssues when it stops early at MAX_ISSUES_PROCESSED.
     */
    var tooManyIssues = false

    /**
     * Each column is wrapped from the agile's sorted columns and linked back to this board, so its
     * cells can be created by loadCells.
     */
    open val columns: Iterable<BoardColumn> by cachingReadOnlyDelegate {
        sprint!!.agile!!.xdEntity.sortedColumns.asIterable().map {
            BoardColumn(XodusDatabase.wrap(AgileColumn::class.java, it.entity), this)
        }
    }.resource(BoardColumnsResourceFactory)

    open val orphanRow: OrphanRow by cachingReadOnlyDelegate { OrphanRow(this) }.resource(SingleValueResourceFactory())

    var swimlanes: MutableCollection<BoardRow> by delegate<MutableCollection<BoardRow>> { swimlanesInitializer(this) }.resource(BoardSwimlanesResourceFactory)

    /**
     * Pages swimlanes by request parameters, so $skipSwimlanes=20 and $topSwimlanes=10 give
     * filtered swimlanes 21 to 30; a non-numeric value makes toInt throw NumberFormatException.
     */
    open val trimmedSwimlanes: Iterable<BoardRow> by readOnlyDelegate {
        val skip = gapRequest?.getParameter("\$skipSwimlanes")?.toInt() ?: 0
        val top = gapRequest?.getParameter("\$topSwimlanes")?.toInt() ?: defaultTopSwimlanes
        swimlanes.asSequence().filter(trimmedSwimlaneFilter).drop(skip).take(top).asIterable()
    }

    /**
     * A fresh collection on every access, with the orphan row added after all swimlanes.
     */
    internal val rows: Collection<BoardRow> get() = swimlanes + orphanRow

    open val swimlaneOrder: EntitySortOrder<out BoardRow> by editableDelegate {
        sprint!!.xdEntity.agile.swimlaneSettingsLogic.getSwimlaneOrder(this)
    }.resource(SingleValueResourceFactory())

    /**
     * Keeps the query's order and drops repeated issues.
     */
    val filteredIssues: LinkedHashSet<XdIssue> by lazy(LazyThreadSafetyMode.NONE) {
        LinkedHashSet<XdIssue>().apply {
            addAll(filteredByQuery.asIterable())
        }
    }

    val sortByQuery: Boolean get() = queryResult.second.isNotEmpty()

    /**
     * Null when the agile has no time tracking accessor; otherwise it sums the row totals that
     * loadIssues sets, so it needs loadIssues to have run first.
     */
    val timeTrackingData: TimeTrackingData<*>?
            by readOnlyDelegate {
                val accessor = TimeTrackingDataAccessor.getAccessor(sprint!!.xdEntity.agile)
                if (accessor == null) {
                    null
                } else {
                    rows.fold(accessor.getDefaultTimeTrackingData()) { sum, row ->
                        //rows is not empty and row.getTimeTrackingData-s are not null,
                        //each sum += row.getTimeTrackingData() is not null, too
                        sum.add(row.timeTrackingData!!)
                        sum
                    }
                }
            }

    /**
     * Takes the current user's drafts that qualify as swimlanes and are in this sprint, and
     * returns the first one the user can access, or null.
     */
    open val draftSwimlane: Issue?
            by readOnlyDelegate {
                val filteredSwimlanes = sprint!!.agile!!.xdEntity.swimlaneSettingsLogic.
                        filterSwimlanes(DraftsProvider(xdLoggedInUser).orderedDrafts, true)

                val sprintIssues = sprint!!.agile!!.xdEntity.sprintLogic.getIssues(sprint!!.xdEntity)
                val result = filteredSwimlanes.intersect(sprintIssues).asIterable()
                DraftSwimlaneIterable(result).asIterable().asSequence().firstOrNull { it.canAccess() }

            }.resource(BoardDraftSwimlaneResourceFactory)

    /**
     * Registers each cell with both its row and its column, so 3 swimlanes plus the orphan row and
     * 4 columns give 16 cells; cells are unordered when the query defines the sort.
     */
    fun loadCells() {
        for (row in rows) {
            for (column in this.columns) {
                val cell = if (sortByQuery) UnorderedBoardCell(row, column) else OrderedBoardCell(row, column)
                row.addCell(cell)
                column.addCell(cell)
            }
        }
    }

    /**
     * -1 marks the count as not yet computed, so reading notOnBoardCount triggers loadIssues.
     */
    private var _notOnBoardCount = -1

    open val notOnBoardCount: Int
        get() {
            if (_notOnBoardCount == -1) {
                loadIssues()
            }
            return _notOnBoardCount
        }

    /**
     * Needs loadCells first, because addIssue fails if the row's cell is missing from a column.
     */
    fun loadIssues() {
        val agile = sprint!!.agile!!
        val xdAgile = agile.xdEntity
        val swimlaneSettingsLogic = xdAgile.swimlaneSettingsLogic
        val xdSprint = sprint!!.xdEntity
        val sprintLogic = xdAgile.sprintLogic

        // Reading the board also records the visit for the agile and the user's profile.
        agile.xdEntity.updateLastVisitedTime()
        agileProfileService.getProfile(xdLoggedInUser).addLastVisitedSprint(xdSprint)
        // Value names are lower-cased, so "In Progress" and "in progress" map to the same column;
        // if two columns share a name, toMap keeps the later column.
        val valueNameToColumn = columns.flatMap { column ->
            column.agileColumn!!.fieldValues.map { fieldValue ->
                fieldValue.name!!.toLowerCase() to column
            }
        }.toMap(HashMap<String, BoardColumn>())
        val idToRow = rows.associateBy { it.entityLocalId }
        var count = 0
        val accessor = TimeTrackingDataAccessor.getAccessor(xdAgile)
        // Totals restart from the default value, so calling loadIssues again does not add to
        // earlier sums.
        for (row in rows) {
            row.timeTrackingData = accessor?.getDefaultTimeTrackingData()
        }
        for (column in columns) {
            column.timeTrackingData = accessor?.getDefaultTimeTrackingData()
        }
        // A board without a column field cannot place any issue, so the request fails here.
        val columnField = agile.columnSettings.field ?: throw BadRequestException(Localization.noColumnField())
        val fieldType = columnField.xdEntity.type
        _notOnBoardCount = 0
        val issues = swimlaneSettingsLogic.filterSwimlanes(filteredByQuery, false)
        val iterables = issues.entityIterable.asEntityIterable

        // tells whether an issue belongs to the issues of the filtered swimlanes
        val isIssueIncludedInSwimlane: (XdIssue) -> Boolean = {
            if (iterables is EntityIterableBase) {
                // An empty result needs no id lookup.
                if (iterables === EntityIterableBase.EMPTY) {
                    nop
                } else {
                    // Ids are read once into a set, so each later membership check is a set
                    // lookup.
                    val ids = iterables.toSet(DnqUtils.getCurrentPersistentSession() as PersistentStoreTransaction)
                    fun(issue: XdIssue): Boolean = ids.contains(issue.entityId)
                }
            } else {
                // For other iterable types, membership is checked against the sprint one issue at
                // a time.
                fun(issue: XdIssue): Boolean {
                    return sprintLogic.matchesIssue(xdSprint, issue)
                }
            }
        }()
        for (issue in issues.asIterable()) {
            val singleValue = getSingleValue(fieldType as CustomFieldType<*, *>, columnField, issue)
            // Skipped subtasks are neither placed nor counted as not on board.
            val skipAsCardSubtask = xdSprint.shouldSkipAsCardSubtask(issue, isIssueIncludedInSwimlane, swimlaneSettingsLogic);
            if (skipAsCardSubtask) {
                continue;
            }
            if (singleValue == null) {
                onIssueNotOnBoard(issue)
                continue
            }
            // The column is found by the lower-cased name of the field value.
            val column = valueNameToColumn[(PrimitiveAssociationSemantics.get(singleValue, "name", null) as String).toLowerCase()]
            if (column == null) {
                onIssueNotOnBoard(issue)
                continue
            }
            val row = idToRow.get(swimlaneSettingsLogic.getSwimlaneId(issue, xdSprint))
            val swimlaneSettings = agile.swimlaneSettings
            // With swimlanes enabled and orphans hidden, orphan-row issues count as not on board.
            if (swimlaneSettings != null && swimlaneSettings.enabled && agile.hideOrphansSwimlane && row is OrphanRow) {
                onIssueNotOnBoard(issue)
                continue
            }
            // Issues that are not reported or have no matching row are not placed, yet they still
            // count toward the limit below.
            if (issue.isReported && row != null) {
                addIssue(column, row, issue)
            }
            // Post-increment compares the old value, so the break comes on the 10002nd issue that
            // reaches this check.
            if (count++ > MAX_ISSUES_PROCESSED) {
                tooManyIssues = true
                break
            }
        }
        // Cells are marked loaded even after an early break.
        for (row in rows) {
            for (cell in row.cells) {
                cell.boardCellIssues.issuesLoaded = true
            }
        }
    }

    fun filterIssues(q: String?): XdQuery<XdIssue> {
        return sprint!!.xdEntity.getReportedIssues(q, false, true)
    }

    /**
     * Only unresolved reported issues add to the count.
     */
    private fun onIssueNotOnBoard(issue: XdIssue) {
        if (issue.resolved == null && issue.isReported) {
            _notOnBoardCount++
        }
    }

    /**
     * Returns the entity value, or the first entity in a multi-value field; returns null when the
     * value is missing or has no entity, and throws for any other value type.
     */
    @Suppress("UNCHECKED_CAST")
    private fun getSingleValue(fieldType: CustomFieldType<*, *>, columnField: CustomField, issue: XdIssue): Entity? {
        val value = (fieldType as CustomFieldType<Any?, Any?>).getValue(issue.entity, columnField.entity)
        if (value != null) {
            if (value is Entity) {
                return value
            }
            if (value is Iterable<*>) {
                return value.firstOrNull { it is Entity } as Entity?
            }
            throw BadRequestException(Localization.badValueType())
        }
        return null
    }

    /**
     * The cell is the one in this column whose row has the same local id.
     */
    private fun addIssue(column: BoardColumn, row: BoardRow, issue: XdIssue) {
        val id = row.entityLocalId
        val cell = column.cells.firstOrNull { it.row?.entityLocalId == id }
        cell!!.addIssue(XodusDatabase.wrap(Issue::class.java, issue.entity))
        row.timeTrackingData?.addIssue(issue)
        column.timeTrackingData?.addIssue(issue)
    }

    /**
     * Incoming swimlanes without an id are created and appended, those with an id update the
     * match, and unmatched current ones are removed; current {A, B} with incoming {A, new} updates
     * A, drops B and adds new.
     */
    override fun updateFrom(that: jetbrains.gap.resource.Entity) {
        super.updateFrom(that)
        if (that.provides(Board::swimlanes)) {
            val currentIds = HashMap<Any?, BoardRow>()
            for (swimlane in this.swimlanes) {
                currentIds[swimlane.id] = swimlane
            }
            val toAdd = mutableListOf<BoardRow>()
            for (thatRow in (that as Board).swimlanes) {
                if (!thatRow.provides(BoardRow::id)) {
                    toAdd.add(thatRow.create())
                } else {
                    val row = currentIds.remove(thatRow.id)
                    row?.updateFrom(thatRow)
                }
            }
            this.swimlanes.removeAll(currentIds.values)
            this.swimlanes.addAll(toAdd)
        }
        if (that.provides(Board::swimlaneOrder)) {
            this.swimlaneOrder.updateFrom((that as Board).swimlaneOrder)
        }
    }

    companion object {

        val QUERY_PARAM_NAME = "issuesQuery"

        /**
         * Limit on the issues loadIssues places before setting tooManyIssues.
         */
        val MAX_ISSUES_PROCESSED = 10000;

        /**
         * Builds columns with no owning board, so no board cells are attached to them.
         */
        fun getColumns(sprint: XdSprint): Iterable<BoardColumn> = sprint.agile.sortedColumns.asIterable().map {
            BoardColumn(XodusDatabase.wrap(AgileColumn::class.java, it.entity), null)
        }
    }
}
