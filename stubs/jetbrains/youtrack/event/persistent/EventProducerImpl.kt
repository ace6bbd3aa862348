// Stand-in for the host: the event producer. At each flush it records the changes of issues as events, calls the
// event handlers with them, and delivers the handlers' payloads to the consumers on the live-update thread.
package jetbrains.youtrack.event.persistent

import com.jetbrains.teamsys.dnq.database.TransientSessionImpl
import jetbrains.charisma.event.InMemoryEventType
import jetbrains.exodus.database.StoreChanges
import jetbrains.exodus.database.StoreListener
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.entitystore.EntityId
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.event.issue.liveupdate.IssueListListenerContainer
import jetbrains.youtrack.event.liveupdate.issue
import jetbrains.youtrack.eventSource.liveUpdateLog
import kotlinx.dnq.toXd
import org.springframework.beans.factory.SmartInitializingSingleton
import org.springframework.context.ApplicationContext
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import jetbrains.exodus.core.dataStructures.Pair as EventPair

/**
 * A changed issue gets one kept event ([XdAbstractEvent]) per changed link (added and removed targets) and per
 * changed property (old value), and its old and new parents get an event of their "subtasks" link. Once the context
 * is refreshed, the handlers are called in the flush (`subtasksOnly` starts true when all of an issue's changes are
 * to its subtasks); then, on the live-update thread in a read transaction, each issue's payloads are delivered,
 * followed by a [DirectDTO] for every added or changed issue, which also goes to the [IssueListListenerContainer]
 * beans. Deleted issues get no event and no [DirectDTO] (the module's [EventHandler.handleRemovedEvent] adds
 * nothing, so it is not called). A Spring bean of the host.
 */
class EventProducerImpl(private val store: TransientEntityStore, private val context: ApplicationContext) :
    StoreListener, SmartInitializingSingleton, AutoCloseable {

    /** What the handlers of one issue's changes share in a flush. */
    class RingBufferTxn internal constructor(var subtasksOnly: Boolean) {
        val subtask: String get() = SUBTASKS
        val parent: String get() = PARENT
        var oldProject: EntityId? = null
        var oldGroups: MutableList<EntityId>? = null
        var oldUsers: MutableList<EntityId>? = null
        internal val payloads = ArrayList<Any>()
        val next = Next()

        inner class Next {
            fun set(dto: Any) {
                payloads += dto
            }
        }
    }

    private class Beans(
        val handlers: List<EventHandler>, val consumers: List<EventConsumerListener>, val lists: List<IssueListListenerContainer<*>>
    )

    @Volatile
    private var beans: Beans? = null
    private val executor = Executors.newSingleThreadScheduledExecutor { Thread(it, "live-updates").apply { isDaemon = true } }

    init {
        store.listeners.add(this)
        executor.scheduleWithFixedDelay(::ping, PING_SECONDS, PING_SECONDS, TimeUnit.SECONDS)
    }

    override fun afterSingletonsInstantiated() {
        beans = Beans(
            context.getBeansOfType(EventHandler::class.java).values.toList(),
            context.getBeansOfType(EventConsumerListener::class.java).values.toList(),
            context.getBeansOfType(IssueListListenerContainer::class.java).values.toList()
        )
    }

    override fun afterFlush(session: TransientSessionImpl, changes: StoreChanges) {
        val issueType = XdIssue.entityType
        val events = LinkedHashMap<EntityId, MutableList<XdAbstractEvent>>()
        val subtasks = LinkedHashMap<EntityId, kotlin.Pair<MutableSet<EntityId>, MutableSet<EntityId>>>()
        for (issue in changes.added + changes.updated + changes.removed) {
            if (issue.type != issueType) continue
            val old = session.oldData(issue.id)
            val now = session.read(issue.id)
            val recorded = if (old != null && now != null) events.getOrPut(issue.id) { ArrayList() } else null
            for (name in (old?.links?.keys.orEmpty() + now?.links?.keys.orEmpty()).sorted()) {
                val before = old?.links?.get(name).orEmpty()
                val after = now?.links?.get(name).orEmpty()
                if (before == after) continue
                recorded?.add(record(issue.id, InMemoryEventType.MODIFY_LINK, name, after - before, before - after, null))
                if (name != PARENT) continue
                (before - after).forEach { subtasks.getOrPut(it) { kotlin.Pair(HashSet(), HashSet()) }.second += issue.id }
                (after - before).forEach { subtasks.getOrPut(it) { kotlin.Pair(HashSet(), HashSet()) }.first += issue.id }
            }
            if (recorded == null) continue
            for (name in (old!!.props.keys + now!!.props.keys).sorted()) {
                if (old.props[name] != now.props[name]) recorded += record(issue.id, InMemoryEventType.MODIFY_PROPERTY, name, emptySet(), emptySet(), old.props[name])
            }
        }
        subtasks.forEach { (parent, change) ->
            if (session.oldData(parent) != null && session.read(parent) != null) {
                events.getOrPut(parent) { ArrayList() } += record(parent, InMemoryEventType.MODIFY_LINK, SUBTASKS, change.first, change.second, null)
            }
        }
        val beans = beans ?: return
        val payloads = ArrayList<Any>()
        changes.added.filter { it.type == issueType }.forEach { payloads += DirectDTO(it.id, false) }
        events.forEach { (id, issueEvents) ->
            if (issueEvents.isEmpty()) return@forEach
            val issue = store.entity(id)
            val txn = RingBufferTxn(issueEvents.all { it.memberName == SUBTASKS })
            for (event in issueEvents) {
                val value = EventPair(InMemoryEventType.valueOf(event.type!!), event.entity)
                for (handler in beans.handlers) {
                    if (!safely(true) { handler.handleEvent(txn, issue, value) }) break
                }
            }
            payloads.addAll(txn.payloads)
            payloads += DirectDTO(id, txn.subtasksOnly, txn.oldProject, txn.oldGroups, txn.oldUsers)
        }
        if (payloads.isNotEmpty()) executor.execute { deliver(beans, payloads) }
    }

    private fun record(issue: EntityId, type: InMemoryEventType, member: String, added: Set<EntityId>, removed: Set<EntityId>, oldValue: Comparable<*>?) =
        XdAbstractEvent.new {
            this.type = type.name
            memberName = member
            target = store.entity(issue).toXd()
            added.forEach { entity.addLink(ADDED, store.entity(it)) }
            removed.forEach { entity.addLink(REMOVED, store.entity(it)) }
            oldValue?.let { entity.setProperty(OLD_VALUE, it) }
        }

    private fun deliver(beans: Beans, payloads: List<Any>) = store.transactional(readonly = true) {
        for (payload in payloads) {
            beans.consumers.forEach { safely(Unit) { it.onEvent(InMemoryEvent(payload)) } }
            if (payload is DirectDTO) {
                val issue = issue(payload)
                if (!issue.isRemoved) beans.lists.forEach { safely(Unit) { it.issueChanged(issue) } }
            }
        }
    }

    private fun ping() {
        val beans = beans ?: return
        store.transactional(readonly = true) {
            beans.consumers.forEach { consumer -> safely(Unit) { consumer.getPingHandlers().forEach { it.handlePing() } } }
        }
    }

    private fun <T> safely(fallback: T, block: () -> T): T = try {
        block()
    } catch (e: Exception) {
        liveUpdateLog.error(e) { "Live update failed" }
        fallback
    }

    override fun close() {
        store.listeners.remove(this)
        executor.shutdownNow()
    }

    companion object {
        const val PING_SECONDS = 30L
        const val SUBTASKS = "subtasks"
        const val PARENT = "parent"
    }
}
