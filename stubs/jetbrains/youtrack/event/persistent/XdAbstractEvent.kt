// Stand-in for the host: a recorded change of an issue (one changed link or property), kept in the store.
package jetbrains.youtrack.event.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.issue.XdIssue
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdStringProp

/** Made by [EventProducerImpl]; read by the event handlers and by the activity stream. Deleted with its issue. */
class XdAbstractEvent(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdAbstractEvent>("Event", LegacyStoreContainer)

    /** An [jetbrains.charisma.event.InMemoryEventType] name. */
    var type by xdStringProp()
    /** The changed link or property (stored as "memberName", which handlers read by that name). */
    var memberName by xdStringProp()
    var target: XdIssue? by xdLink0_1(XdIssue, onTargetDelete = OnDeletePolicy.CASCADE)

    val addedLinks: Iterable<Entity> get() = entity.getLinks(ADDED).toList()
    val removedLinks: Iterable<Entity> get() = entity.getLinks(REMOVED).toList()

    /** The property's value before the change. */
    val propertyDirect: Any? get() = entity.getProperty(OLD_VALUE)
}

internal const val ADDED = "added"
internal const val REMOVED = "removed"
internal const val OLD_VALUE = "oldValue"
