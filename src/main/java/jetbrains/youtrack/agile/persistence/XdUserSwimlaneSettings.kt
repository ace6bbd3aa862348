/*
 * Stores one user's view state for one sprint's swimlanes: the ids of hidden swimlanes, kept in a
 * sort order this entity owns, and whether orphans are collapsed. The companion's new attaches a
 * fresh sort order before running the caller's init, so the hide and show methods can be called on
 * any entity created that way. Deleting the sprint or the user removes these settings, and the
 * settings take their sort order with them.
 */
package jetbrains.youtrack.agile.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.order.XdSortOrder
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdParent

/**
 * Swimlane settings for user and sprint.
 */
class XdUserSwimlaneSettings(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdUserSwimlaneSettings>("UserSwimlaneSettings", LegacyStoreContainer) {
        override fun new(init: XdUserSwimlaneSettings.() -> Unit): XdUserSwimlaneSettings {
            return super.new {
                // each settings entity owns its own order of hidden swimlanes
                hiddenSwimlanes = XdSortOrder.new()
                init()
            }
        }
    }

    var sprint: XdSprint by xdParent(XdSprint::userSwimlaneSettings)

    var user: XdUser by xdLink1(XdUser, onTargetDelete = OnDeletePolicy.CASCADE)

    var hiddenSwimlanes: XdSortOrder by xdLink1(XdSortOrder, onDelete = OnDeletePolicy.CASCADE)

    var orphansCollapsed: Boolean by xdBooleanProp()

    fun isSwimlaneHidden(swimlaneId: Long): Boolean =
            swimlaneId in hiddenSwimlanes.sortOrder

    /**
     * Hiding puts the id at the head of the order and showing removes it. isSwimlaneHidden only
     * checks whether the id is in the order, so its position there makes no difference.
     */
    fun setSwimlaneHidden(swimlaneId: Long, hidden: Boolean) {
        if (hidden) {
            hiddenSwimlanes.addToHead(swimlaneId)
        } else {
            hiddenSwimlanes.removeFromOrder(swimlaneId)
        }
    }
}
