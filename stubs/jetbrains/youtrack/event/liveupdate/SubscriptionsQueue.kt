// Stand-in for the host: chunks queued for subscriptions, written to their streams when the queue is closed.
package jetbrains.youtrack.event.liveupdate

import jetbrains.exodus.core.dataStructures.persistent.Persistent23TreeMap
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.eventSource.EventOutputContainer
import jetbrains.youtrack.eventSource.liveUpdateLog
import org.glassfish.jersey.media.sse.OutboundEvent
import java.io.Closeable
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Chunks are written in the order queued. A subscription whose stream is closed gets no more chunks, and is taken
 * out of [map] (user -> subscriptions) under [lock].
 */
class SubscriptionsQueue<S>(private val map: Persistent23TreeMap<EntityWrapper, List<S>>?, private val lock: ReentrantLock) : Closeable {
    private class Item<S>(val target: Entity, val subscription: S, val user: TransientEntity, val chunk: OutboundEvent)

    private val items = ArrayList<Item<S>>()

    fun doHandleSubscription(target: Entity, chunk: OutboundEvent, subscription: S, user: TransientEntity) {
        items += Item(target, subscription, user, chunk)
    }

    fun doHandlePing(target: Entity, subscription: S, user: TransientEntity) {
        items += Item(target, subscription, user, OutboundEvent.Builder().comment("ping").build())
    }

    override fun close() {
        val closed = LinkedHashMap<S, TransientEntity>()
        for (item in items) {
            if (item.subscription in closed) continue
            val output = outputOf(item.subscription)
            if (output == null || !output.write(item.chunk)) {
                liveUpdateLog.debug { "Stream of ${item.user} for ${item.target} is closed" }
                closed[item.subscription] = item.user
            }
        }
        items.clear()
        if (map == null || closed.isEmpty()) return
        lock.withLock {
            val write = map.beginWrite()
            closed.forEach { (subscription, user) ->
                val left = write[user.wrapped]?.minus(subscription) ?: return@forEach
                if (left.isEmpty()) write.remove(user.wrapped) else write.put(user.wrapped, left)
            }
            write.endWrite()
        }
    }
}

/** The stream of a subscription: its `output`, also where the subscription keeps it as a plain property. */
internal fun outputOf(subscription: Any?): EventOutputContainer? = (subscription as? Subscription)?.output
    ?: subscription?.javaClass?.methods?.firstOrNull { it.name == "getOutput" && it.parameterCount == 0 }?.invoke(subscription) as? EventOutputContainer

/** For a queue with no subscription map (e.g. one subscription's pings). */
fun SubscriptionsQueue(map: Nothing?, lock: ReentrantLock): SubscriptionsQueue<Any?> = SubscriptionsQueue<Any?>(map, lock)
