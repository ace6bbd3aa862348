package jetbrains.youtrack.agile.sprint.order

import jetbrains.charisma.persistent.sortOrder.EntityInDatabaseOrder
import jetbrains.youtrack.agile.persistence.moveSwimlane
import jetbrains.youtrack.agile.persistence.swimlane.XdAttributeValue
import jetbrains.youtrack.agile.sprint.Board
import jetbrains.youtrack.agile.sprint.row.BoardRow
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd

/**
 * The order of a board's swimlanes, kept in the sprint. A move puts moved right after leading, or
 * first when there is no leading row.
 */
abstract class AgileSwimlanesOrder<R : BoardRow, X : XdEntity>(val board: Board? = null) : EntityInDatabaseOrder<R, X>() {

    override val key: XdEntity?
        get() = board?.sprint?.xdEntity

    override fun doMove(leading: X?, moved: X) {
        board!!.sprint!!.xdEntity.moveSwimlane(this.moved!!.entityLocalId, this.leading?.entityLocalId)
    }
}

/**
 * The order of swimlanes that are values of a field: rows are found among the board's swimlanes.
 */
open class AttributeValueSwimlanesOrder(board: Board? = null) : AgileSwimlanesOrder<BoardRow, XdAttributeValue>(board) {

    override fun findMoved(entity: BoardRow): BoardRow = findRow(entity.id)

    override fun findLeading(entity: BoardRow?): BoardRow? = entity?.let { findRow(it.id) }

    override fun unwrapMoved(): XdAttributeValue = moved!!.wrappedEntity!!.toXd()

    override fun unwrapLeading(): XdAttributeValue? = leading?.wrappedEntity?.toXd()

    private fun findRow(id: String): BoardRow = board!!.swimlanes.firstOrNull { it.id == id }
            ?: throw LocalizedBadRequestException("IssueBasedSwimlanesOrder.cant_identify_swimlane")
}

/**
 * The order of rows that keep an order of their own (days), or of a board without swimlanes: it
 * can be read, and every move is refused with the message of [refusalKey].
 */
open class FixedSwimlanesOrder(board: Board? = null, private val refusalKey: String = "BoardUtil.No_Swimlanes") :
        AgileSwimlanesOrder<BoardRow, XdEntity>(board) {

    override fun findMoved(entity: BoardRow): BoardRow = throw LocalizedBadRequestException(refusalKey)

    override fun findLeading(entity: BoardRow?): BoardRow? = throw LocalizedBadRequestException(refusalKey)

    override fun unwrapMoved(): XdEntity = throw LocalizedBadRequestException(refusalKey)

    override fun unwrapLeading(): XdEntity? = null
}
