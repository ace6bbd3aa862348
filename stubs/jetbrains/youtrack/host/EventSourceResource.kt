// Stand-in for the host: the HTTP endpoint of event streams, GET /api/eventSource?ticket=<id> (text/event-stream).
package jetbrains.youtrack.host

import jetbrains.charisma.persistent.getLoggedInUser
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.eventSource.eventSourceBus
import org.glassfish.jersey.media.sse.OutboundEvent
import org.glassfish.jersey.media.sse.SseFeature
import org.glassfish.jersey.server.ServerProperties
import java.io.ByteArrayOutputStream
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.Configuration
import javax.ws.rs.core.Context
import javax.ws.rs.core.MultivaluedHashMap
import javax.ws.rs.core.StreamingOutput
import javax.ws.rs.ext.Providers

/**
 * Only the user who took the ticket may open it; anything else answers 404. The response streams on the request's
 * thread (the JDK HTTP container cannot suspend a request). Chunks are rendered by Jersey's SSE event writer, whose
 * data goes through the server's writers (JSON).
 */
@Path("eventSource")
class EventSourceResource {
    @GET
    @Produces(SseFeature.SERVER_SENT_EVENTS)
    fun open(
        @QueryParam("ticket") ticket: String?,
        @Context providers: Providers,
        @Context config: Configuration
    ): StreamingOutput {
        val type = OutboundEvent::class.java
        val writer = providers.getMessageBodyWriter(type, type, emptyArray(), SseFeature.SERVER_SENT_EVENTS_TYPE)
        val render = { chunk: OutboundEvent ->
            ByteArrayOutputStream().also {
                writer.writeTo(chunk, type, type, emptyArray(), SseFeature.SERVER_SENT_EVENTS_TYPE, MultivaluedHashMap(), it)
                it.write('\n'.code)
            }.toByteArray()
        }
        val output = ticket?.let { transactional { eventSourceBus.open(it, getLoggedInUser(), render) } }
            ?: throw NotFoundException("No event source for ticket $ticket")
        // Jersey holds back the first bytes of a response (to tell its length); a comment past them starts the stream.
        val held = config.getProperty(ServerProperties.OUTBOUND_CONTENT_LENGTH_BUFFER)?.toString()?.toIntOrNull() ?: 8192
        return StreamingOutput { stream ->
            stream.write(":${" ".repeat(held)}\n\n".toByteArray())
            stream.flush()
            output.drain(stream)
        }
    }
}
