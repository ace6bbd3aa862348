// Stand-in for the host: event streams (Server-Sent Events), opened by tickets that the module hands out.
package jetbrains.youtrack.eventSource

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import mu.KLogger
import mu.KotlinLogging
import org.glassfish.jersey.media.sse.OutboundEvent
import jetbrains.youtrack.host.asUser
import kotlinx.dnq.toXd
import java.io.IOException
import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue

val liveUpdateLog: KLogger = KotlinLogging.logger("jetbrains.youtrack.liveUpdate")

/**
 * One open event stream: [id] is its ticket, [owner] the user who took the ticket. A chunk is rendered when it is
 * written (as the owner, in the writer's transaction, so its data is as of now and as the owner may see it), and
 * sent by the stream's own request thread ([drain]).
 */
class EventOutputContainer internal constructor(val id: String, val owner: TransientEntity, private val render: (OutboundEvent) -> ByteArray) {
    private val queue = LinkedBlockingQueue<ByteArray>()

    @Volatile
    private var closed = false

    /** False once the stream is closed (by [close], or found gone when sending). */
    fun write(chunk: OutboundEvent): Boolean {
        if (closed) return false
        try {
            queue.put(asUser(owner.toXd()) { DnqUtils.store.transactional(readonly = true) { render(chunk) } })
        } catch (e: RuntimeException) {
            liveUpdateLog.error(e) { "Stream $id: cannot write $chunk" }
        }
        return true
    }

    fun close() {
        closed = true
        queue.put(END)
    }

    /** Sends the chunks as they come, until the stream is closed or the client goes away. */
    fun drain(sink: OutputStream) {
        while (!closed) {
            val chunk = queue.take()
            if (chunk === END) break
            try {
                sink.write(chunk)
                sink.flush()
            } catch (e: IOException) {
                liveUpdateLog.debug { "Stream $id is gone: $e" }
                closed = true
            }
        }
    }

    private companion object {
        val END = ByteArray(0)
    }
}

/**
 * Tickets: [createTicket] keeps what to do when a stream is opened with the ticket, for the user who took it.
 * The ticket stays valid, so that a client may reconnect; each opening runs the action again.
 */
class EventSourceBus {
    private class Ticket(val user: EntityId, val init: (EventOutputContainer, Any?) -> Unit)

    private val tickets = ConcurrentHashMap<String, Ticket>()

    /** In a transaction of the logged-in user (the guest when none). */
    fun createTicket(init: (EventOutputContainer, Any?) -> Unit): String {
        val id = UUID.randomUUID().toString()
        tickets[id] = Ticket(jetbrains.charisma.persistent.getLoggedInUser().id, init)
        return id
    }

    /**
     * The stream of the ticket for [user] that renders chunks with [render], in a transaction, after the ticket's action got it
     * (the action's second argument is null: the module reads none); null for an unknown ticket or another user.
     */
    fun open(ticketId: String, user: TransientEntity, render: (OutboundEvent) -> ByteArray): EventOutputContainer? {
        val ticket = tickets[ticketId]?.takeIf { it.user == user.id } ?: return null
        return EventOutputContainer(ticketId, DnqUtils.store.entity(ticket.user), render).also { ticket.init(it, null) }
    }
}

val eventSourceBus = EventSourceBus()
