// Stand-in for the host: live-update subscriptions, and the helpers that their listeners use.
package jetbrains.youtrack.event.liveupdate

import jetbrains.charisma.persistent.issue.IssueNode
import jetbrains.exodus.core.dataStructures.persistent.Persistent23TreeMap
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.event.persistent.IssueContainingDTO
import jetbrains.youtrack.eventSource.EventOutputContainer
import jetbrains.youtrack.host.asUser
import jetbrains.youtrack.persistent.isAccessible
import kotlinx.dnq.toXd
import java.util.concurrent.ConcurrentHashMap

/** The type of a live-update event: the name of its Server-Sent Event. */
interface EventType {
    val id: String
}

/** A subscription that writes to one event stream. */
interface Subscription {
    val output: EventOutputContainer
}

/** A subscription to a list of issues: the host sends it the changes of listed issues and of issues in its projects. */
interface IssuesListSubscription {
    fun getDescription(): String

    /** Listed issue -> whether it matches the list's search. */
    val snapshotIssues: MutableMap<EntityId, Boolean>
    val projects: MutableSet<Entity>

    fun matchesIssue(issue: TransientEntity): Boolean
}

/** A key of the listeners' copy-on-write maps: an entity, ordered by id. */
class EntityWrapper(val entity: TransientEntity) : Comparable<EntityWrapper> {
    override fun compareTo(other: EntityWrapper) = entity.id.compareTo(other.entity.id)
}

val TransientEntity.wrapped: EntityWrapper
    @JvmName("wrappedValue") get() = EntityWrapper(this)

fun TransientEntity.getWrapped(): EntityWrapper = EntityWrapper(this)

operator fun <V> Persistent23TreeMap.ImmutableMap<EntityWrapper, V>.get(entity: TransientEntity): V? = get(entity.wrapped)

/** Fails unless both entities live in the same store. */
fun assertStores(entity: Entity, other: TransientEntity) {
    check((entity as TransientEntity).store === other.store) { "$entity and $other are of different stores" }
}

/** Whether this user may read the issue (deleted issues stay readable, so that their removal can be sent). */
fun Entity.canReadIssue(issue: Entity): Boolean {
    if ((issue as TransientEntity).isRemoved) return false
    return asUser(toXd()) { issue.toXd<XdIssue>().isAccessible(Operation.READ) }
}

fun toTransientEntity(id: EntityId, store: TransientEntityStore): TransientEntity = store.entity(id)

@JvmName("toTransientEntityOf")
fun EntityId.toTransientEntity(store: TransientEntityStore): TransientEntity = store.entity(this)

/** The issue of a payload, in the host's store. */
fun issue(dto: IssueContainingDTO): TransientEntity = toTransientEntity(dto.issue, DnqUtils.store)

/** The nodes' issues -> whether each matches the search, and the ids of those that match. */
fun Iterable<IssueNode>.toIdMap(): Pair<ConcurrentHashMap<EntityId, Boolean>, Set<EntityId>> {
    val map = ConcurrentHashMap<EntityId, Boolean>()
    forEach { node -> node.issue?.let { map[it] = node.matches } }
    return Pair(map, map.filterValues { it }.keys)
}
