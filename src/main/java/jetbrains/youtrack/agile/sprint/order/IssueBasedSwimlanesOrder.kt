/*
 * Resolves the swimlanes named in a reorder request on an issue-based board: the moved swimlane
 * and an optional leading one are looked up by issue id, or, for the moved one only, created from
 * a supplied issue and added to the board. The unwrap methods then turn them into XdIssue
 * entities. The find methods need a non-null board.
 */
package jetbrains.youtrack.agile.sprint.order

import jetbrains.charisma.main.findById
import jetbrains.charisma.persistent.Issue
import jetbrains.youtrack.agile.sprint.Board
import jetbrains.youtrack.agile.sprint.row.BoardSwimlanes
import jetbrains.youtrack.agile.sprint.row.IssueBasedSwimlane
import jetbrains.youtrack.agile.sprint.row.addRowIssuesToBoardIfRequired
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException

open class IssueBasedSwimlanesOrder(board: Board? = null) : AgileSwimlanesOrder<IssueBasedSwimlane, XdIssue>(board) {

    override val leading: IssueBasedSwimlane? get() = super.leading
    override val moved: IssueBasedSwimlane? get() = super.moved

    /**
     * Throws a NullPointerException if no moved swimlane is set or it carries no issue.
     */
    override fun unwrapMoved() = moved!!.issue!!.xdEntity

    /**
     * An id wins when both are supplied; only without one is a swimlane built from the issue,
     * which also adds it to the board.
     */
    override fun findMoved(entity: IssueBasedSwimlane): IssueBasedSwimlane {
        return when {
            entity.provides(IssueBasedSwimlane::id) -> {
                findSwimlaneById(entity.id)
            }
            entity.provides(IssueBasedSwimlane::issue) -> {
                val xdIssue = entity.issue!!.find().xdEntity
                // The new swimlane joins the board's swimlanes and sprint before the membership
                // check below.
                val newSwimlane = IssueBasedSwimlane(xdIssue, board!!).also {
                    (board.swimlanes as BoardSwimlanes).add(it)
                    board.sprint!!.addRowIssuesToBoardIfRequired(it)
                }
                // the board did not accept the new swimlane
                if (board.swimlanes.none { swimlane -> swimlane.id == newSwimlane.id }) {
                    throw LocalizedBadRequestException("BoardSwimlane.cant_add_row_to_the_board")
                }
                newSwimlane
            }
            else -> throw LocalizedBadRequestException("IssueBasedSwimlanesOrder.cant_identify_swimlane")
        }
    }

    /**
     * Unlike findMoved, a leading swimlane must be given by id; a null entity means no leading
     * swimlane.
     */
    override fun findLeading(entity: IssueBasedSwimlane?): IssueBasedSwimlane? {
        if (entity == null) {
            return null
        }
        return when {
            entity.provides(IssueBasedSwimlane::id) -> {
                findSwimlaneById(entity.id)
            }
            else -> throw LocalizedBadRequestException("IssueBasedSwimlanesOrder.cant_identify_swimlane")
        }
    }

    override fun unwrapLeading(): XdIssue? {
        return leading?.issue?.xdEntity
    }

    /**
     * Builds a new swimlane object for the issue rather than reading the board's list; an unknown
     * id fails on !!.
     */
    private fun findSwimlaneById(id: String): IssueBasedSwimlane {
        return IssueBasedSwimlane(findById(Issue::class, id)!!.xdEntity, board!!)
    }
}
