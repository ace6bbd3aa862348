/*
 * Keeps the order of issues inside one board cell, using the cell's sprint as the key for the
 * generic database order. A move resolves the moved issue and the leading issue, and the leading
 * issue must already be in the cell. moveCommand produces the command that sets the moved issue's
 * state field to a value mapped to the cell's column. doMove passes the repositioning to
 * BoardCell.move. resetOrder clears the stored sort order for the cell's column and row.
 */
package jetbrains.youtrack.agile.sprint.cell

import javax.ws.rs.BadRequestException

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.main.isEmpty
import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.sortOrder.EntityInDatabaseOrder
import jetbrains.youtrack.agile.Localization
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException

import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd

/**
 * cell defaults to null, but most members unwrap it with !!, so an order built without a cell
 * throws on use.
 */
open class CellIssuesOrder(
        private val cell: BoardCell? = null,
        open val sortedElementsCount: Int = -1) : EntityInDatabaseOrder<Issue, XdIssue>() {
    override val key: XdEntity?
        get() = cell?.sprint

    /**
     * Returns "" when the issue's current state is already one of the column's values for its
     * project. Returns a workflow event when a state machine governs the field. Otherwise it
     * returns "<field presentation> <first value name>". For example, field "State" with column
     * values [In Progress, Review] and no state machine gives "State In Progress".
     */
    override val moveCommand: String?
        get() {
            val cell = this.cell!!
            val agile = cell.sprint.agile

            agile.statePrototype?.let {
                val fieldValues = cell.column!!.agileColumn!!.xdEntity.getValuesForIssueProject(moved!!.xdEntity)

                // A column with no value for the moved issue's project cannot accept it.
                if (fieldValues.isEmpty()) {
                    throw LocalizedBadRequestException("CellIssuesOrder.cant_set_value_to_this_issue")
                }

                return if (stateMachineProvider.hasStateMachine(moved!!.project!!.entity, it.entity)) {
                    val statePrototype = it.entity.toXd<XdCustomFieldPrototype>()
                    if (fieldValues.contains(statePrototype.getValue(moved!!.xdEntity))) {
                        ""
                    } else {
                        // The first column value for which the state machine yields an event
                        // decides the command.
                        fieldValues.asSequence().mapNotNull { fieldValue ->
                            stateMachineProvider.getStateMachineEventToMove(moved?.entity, it.entity, fieldValue.entity)
                        }.firstOrNull() ?: throw LocalizedBadRequestException("CellIssuesOrder.cant_find_workflow_event")
                    }
                } else {
                    "${it.presentation} ${fieldValues.first().name}"
                }
            }
            // Only reached when the board has no state field, because every path inside let
            // returns or throws.
            throw BadRequestException(Localization.noColumnField())
        }

    override fun doMove(leading: XdIssue?, moved: XdIssue) {
        cell!!.move(leading, moved)
    }

    override fun findLeading(entity: Issue?): Issue? {
        // A null or unresolvable entity yields null. A found issue is returned unchanged by also,
        // but only after it is confirmed to be in the cell.
        return entity?.find()?.also {
            val cell = this.cell!!
            // Uses the cell's own collection when its issues are loaded, otherwise a lazy loader
            // for the same cell.
            val cellIssues = (cell.boardCellIssues.let { if (it.issuesLoaded) it else LazyLoadBoardCellIssues(cell) })
            if (cellIssues.contains(it)) {
                it
            } else {
                throw LocalizedBadRequestException("CellIssuesOrder.there_is_no_such_issue_in_cell")
            }
        }
    }

    override fun findMoved(entity: Issue) = entity.find()

    override fun unwrapLeading() = leading?.xdEntity

    override fun unwrapMoved(): XdIssue = moved!!.xdEntity

    override fun resetOrder() {
        with(cell!!) {
            with(sprint) {
                getSortOrder(column!!.agileColumn!!.xdEntity, row!!.entityLocalId)
            }
        }?.resetOrder()
    }
}
