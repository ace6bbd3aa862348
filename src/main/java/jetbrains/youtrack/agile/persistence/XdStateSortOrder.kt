/*
 * Keeps the manual card order for one board column in one swimlane of a sprint, on top of the
 * ordering kept by XdSortOrder. cloneTo copies an order to another sprint with the same column and
 * swimlane. moveIssue turns issues into local entity ids and passes them to the inherited move.
 */
package jetbrains.youtrack.agile.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.order.XdSortOrder
import jetbrains.youtrack.gaprest.db.util.asIterable
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdParent

class XdStateSortOrder(entity: Entity) : XdSortOrder(entity) {
    var sprint: XdSprint by xdParent(XdSprint::sortOrders)

    /**
     * A plain number, not a link, so nothing here removes the order when a swimlane goes away.
     */
    var swimlaneId: Long by xdLongProp()

    /**
     * The order is deleted along with its column.
     */
    var state: XdAgileColumn by xdLink1(XdAgileColumn, onTargetDelete = OnDeletePolicy.CASCADE)

    @Deprecated("it's not set anywehre")
    var feature: XdIssue? by xdLink0_1(XdIssue, onTargetDelete = OnDeletePolicy.CASCADE)

    /**
     * Creates a new order under target and leaves this one as it is.
     */
    fun cloneTo(target: XdSprint) {
        new {
            swimlaneId = this@XdStateSortOrder.swimlaneId
            state = this@XdStateSortOrder.state
            sprint = target
            copyOrderFrom(this@XdStateSortOrder)
        }
    }

    companion object : XdNaturalEntityType<XdStateSortOrder>("StateSortOrder", LegacyStoreContainer)

    /**
     * The move uses the ids of the sprint's issues in this column, sorted by id. prevId is null
     * when no previous issue is given.
     */
    fun moveIssue(issue: XdIssue, prev: XdIssue?) {
        val localId = issue.entityId.localId
        val prevId = prev?.entityId?.localId
        val ids = sprint.getUnsecuredSortedByIdIssues(state).asIterable().map { it.entityId.localId }
        this.move(localId, prevId, ids)
    }
}
