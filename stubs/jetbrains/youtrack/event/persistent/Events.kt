// Stand-in for the host: the event handlers and consumers that the host's event producer calls, and the payloads it passes.
package jetbrains.youtrack.event.persistent

import jetbrains.charisma.context.ContextData
import jetbrains.charisma.event.InMemoryEventType
import jetbrains.charisma.event.InMemoryTransactionEventsData
import jetbrains.exodus.core.dataStructures.Pair
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.youtrack.event.liveupdate.Subscription
import org.glassfish.jersey.media.sse.OutboundEvent
import javax.ws.rs.core.MediaType

/** A Spring bean that the producer calls at each flush, for each recorded change of each changed issue. */
interface EventHandler {
    /**
     * [value] holds the kind of change and the recorded event ([XdAbstractEvent]). Payloads set on `txn.next` are
     * delivered to the consumers. False stops the change from being offered to the handlers after this one.
     */
    fun handleEvent(txn: EventProducerImpl.RingBufferTxn, issue: Entity, value: Pair<InMemoryEventType, Entity>): Boolean

    /** The host's call for each issue deleted in a flush; the stand-in makes none (the module's adds nothing). */
    fun handleRemovedEvent(txn: EventProducerImpl.RingBufferTxn, event: Entity, data: InMemoryTransactionEventsData) {}
}

/** What the producer hands to the consumers, one payload at a time. */
class InMemoryEvent(val payload: Any?)

interface PingHandler {
    fun handlePing()
}

/** A Spring bean that receives every payload of every flush, in a read transaction of the live-update thread. */
interface EventConsumerListener {
    fun onEvent(event: InMemoryEvent) = processPayload(event.payload)

    fun processPayload(payload: Any?)

    /** Pinged every [EventProducerImpl.PING_SECONDS] seconds, so that closed streams are found and dropped. */
    fun getPingHandlers(): Collection<PingHandler>

    /** The event as a Server-Sent Event named by its type; its data is written as JSON by the server's writers. */
    fun createChunk(subscription: Subscription, event: ITypedEvent): OutboundEvent = typedChunk(event)
}

internal fun typedChunk(event: ITypedEvent): OutboundEvent = OutboundEvent.Builder().apply { event.eventType?.let { name(it) } }
    .mediaType(MediaType.APPLICATION_JSON_TYPE).data(event.javaClass, event).build()

interface IssueContainingDTO {
    val issue: EntityId
}

/** Sent for every issue added or changed in a flush, after the handlers' payloads for it. */
data class DirectDTO(
    override val issue: EntityId,
    val subtasksOnly: Boolean,
    val oldProject: EntityId? = null,
    val oldGroups: Iterable<EntityId>? = null,
    val oldUsers: Iterable<EntityId>? = null
) : IssueContainingDTO

data class MessageDTO(override val issue: EntityId, val author: EntityId, val messages: List<String>) : IssueContainingDTO

data class ContextDataDTO(val target: EntityId, val data: List<ContextData>)
