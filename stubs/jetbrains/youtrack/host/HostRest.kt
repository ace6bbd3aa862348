// Stand-in for the host: serving the REST resources under /api. Each request runs in a store transaction as
// the user named by HTTP Basic (no header: the guest; an unknown user: 401); errors are answered as JSON.
package jetbrains.youtrack.host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import jetbrains.charisma.main.findById
import jetbrains.charisma.parser.search.ParseErrorException
import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.plugin.PluginResource
import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException
import jetbrains.gap.resource.components.impl.delegate.SingleValueWithSubResources
import jetbrains.mps.webr.runtime.templateComponent.LogicException
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.gaprest.db.Rest
import jetbrains.youtrack.gaprest.filters.GapRequest
import jetbrains.youtrack.gaprest.json.Json
import jetbrains.youtrack.gaprest.json.JsonReader
import jetbrains.youtrack.gaprest.json.JsonWriter
import mu.KotlinLogging
import org.glassfish.jersey.internal.InternalProperties
import org.glassfish.jersey.jdkhttp.JdkHttpHandlerContainer
import org.glassfish.jersey.server.ResourceConfig
import org.glassfish.jersey.server.ContainerFactory
import org.springframework.context.ApplicationContext
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import javax.ws.rs.NotFoundException
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.WebApplicationException
import javax.ws.rs.container.ContainerRequestContext
import javax.ws.rs.container.ContainerResponseContext
import javax.ws.rs.container.ContainerResponseFilter
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response
import javax.ws.rs.core.StreamingOutput
import javax.ws.rs.ext.ExceptionMapper

/**
 * Requests share state through the thread-local `failed` flag. `Handler` clears the flag before
 * running the Jersey container inside one store transaction. `ResponseFlush` sets the flag on any
 * status of 400 or more, or when flushing or writing the answer throws. `Handler` then throws
 * `Rollback` out of the transaction block, so its changes are not kept. It catches that exception
 * quietly and always clears the principal and the flag. `response`, used by `ErrorMapper` and
 * `ResponseFlush`, turns an exception into a JSON error body. Input errors get 400, a
 * `WebApplicationException` keeps its own status, and anything else is logged and answered with
 * 500.
 */
private val log = KotlinLogging.logger {}

object HostRest {
    private val failed = ThreadLocal<Boolean>()

    /** The plug-in resources on issues, by path. */
    @Volatile
    var issuePlugins: Map<String, PluginResource<Issue>> = emptyMap()
    private class Rollback : RuntimeException()

    /** The module's root resources (classes with @Path under [pkg]), made and wired by Spring. */
    fun rootResources(context: ApplicationContext, pkg: String = "jetbrains.youtrack.agile"): List<Any> =
        Rest.classesOf(pkg, deep = true).filter { it.isAnnotationPresent(Path::class.java) && !it.isInterface && !java.lang.reflect.Modifier.isAbstract(it.modifiers) }
            .sortedBy { it.name }.map { context.autowireCapableBeanFactory.createBean(it) }

    /** The plug-in resources on issues: the Spring beans that implement PluginResource. */
    fun issuePlugins(context: ApplicationContext): Map<String, PluginResource<Issue>> {
        @Suppress("UNCHECKED_CAST")
        return context.getBeansOfType(PluginResource::class.java).values.map { it as PluginResource<Issue> }.associateBy { it.path }
    }

    fun config(resources: List<Any>, plugins: Map<String, PluginResource<Issue>>): ResourceConfig = ResourceConfig().apply {
        resources.forEach { register(it) }
        issuePlugins = plugins
        register(IssuesResource::class.java)
        register(ProjectsResource::class.java)
        register(EventSourceResource::class.java)
        register(JsonReader::class.java)
        register(JsonWriter::class.java)
        register(ErrorMapper::class.java)
        register(ResponseFlush::class.java)
        property(InternalProperties.JSON_FEATURE, JsonWriter::class.java.simpleName) // event data too is written by JsonWriter, not Jackson's feature
    }

    fun serve(port: Int, config: ResourceConfig): HttpServer {
        val container = ContainerFactory.createContainer(HttpHandler::class.java, config) as JdkHttpHandlerContainer
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/api/", Handler(container))
        server.executor = java.util.concurrent.Executors.newFixedThreadPool(8)
        server.start()
        container.applicationHandler.onStartup(container)
        return server
    }

    /** Runs a request in a transaction as its user; a failed one keeps nothing. */
    private class Handler(val container: JdkHttpHandlerContainer) : HttpHandler {
        override fun handle(exchange: HttpExchange) {
            val login = try {
                login(exchange.requestHeaders.getFirst("Authorization"))
            } catch (e: IllegalArgumentException) {
                return unauthorized(exchange)
            }
            val known = login == null || DnqUtils.store.transactional(readonly = true) { XdUser.findByLogin(login) != null }
            if (!known) return unauthorized(exchange)
            principalManager.setUser(login)
            failed.set(false)
            try {
                GapRequest.serving(GapRequest(parameters(exchange.requestURI.rawQuery))) {
                    DnqUtils.store.transactional {
                        container.handle(exchange)
                        if (failed.get() == true) throw Rollback()
                    }
                }
            } catch (e: Rollback) {
            } finally {
                principalManager.setUser(null)
                failed.remove()
            }
        }

        private fun login(header: String?): String? {
            if (header == null) return null
            require(header.startsWith("Basic ", ignoreCase = true))
            val decoded = String(Base64.getDecoder().decode(header.substring(6).trim()))
            // Only the login before the first colon is used and the password is never checked,
            // unlike the tracker, which authenticates the credentials. A header without the Basic
            // scheme, bad Base64 or an empty login throws IllegalArgumentException, which `handle`
            // answers with 401.
            return decoded.substringBefore(':').takeIf { it.isNotEmpty() } ?: throw IllegalArgumentException()
        }

        private fun unauthorized(exchange: HttpExchange) {
            val body = error(Response.Status.UNAUTHORIZED, "Unknown user").toByteArray()
            exchange.responseHeaders.add("WWW-Authenticate", "Basic realm=\"tracker\"")
            exchange.responseHeaders.add("Content-Type", MediaType.APPLICATION_JSON)
            exchange.sendResponseHeaders(401, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }

        private fun parameters(query: String?): Map<String, List<String>> =
            query.orEmpty().split('&').filter { it.isNotEmpty() }.map {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }.groupBy({ it.first }, { it.second })
    }

    fun error(status: Response.StatusType, message: String?): String =
        Json.mapper.writeValueAsString(mapOf("error" to status.reasonPhrase, "error_description" to (message ?: status.reasonPhrase)))

    /** An exception as the response the user sees. */
    fun response(e: Throwable): Response {
        val status: Response.StatusType = when (e) {
            is WebApplicationException -> e.response.statusInfo
            is LogicException, is ConstraintsValidationException, is DataIntegrityViolationException, is IllegalArgumentException, is ParseErrorException -> Response.Status.BAD_REQUEST
            else -> Response.Status.INTERNAL_SERVER_ERROR.also { log.error(e) { "Request failed" } }
        }
        return Response.status(status).entity(error(status, e.message)).type(MediaType.APPLICATION_JSON).build()
    }

    class ErrorMapper : ExceptionMapper<Throwable> {
        override fun toResponse(exception: Throwable): Response = response(exception)
    }

    /**
     * Flushes the transaction, then writes the answer while it is open, so that it shows what was stored. An error answer
     * or a failed flush keeps nothing; an answer that can't be written is an error, after its changes were stored.
     */
    class ResponseFlush : ContainerResponseFilter {
        override fun filter(request: ContainerRequestContext, response: ContainerResponseContext) {
            if (response.status >= 400) {
                failed.set(true)
                return
            }
            try {
                flush()
                val entity = response.entity
                if (entity != null && entity !is String && entity !is ByteArray && entity !is StreamingOutput) {
                    response.setEntity(Json.writeToString(entity), emptyArray(), MediaType.APPLICATION_JSON_TYPE)
                }
            } catch (e: Throwable) {
                failed.set(true)
                val error = response(e)
                response.status = error.status
                response.setEntity(error.entity, emptyArray(), MediaType.APPLICATION_JSON_TYPE)
            }
        }
    }
}

/**
 * The host's issues: `issues/{id}` is an issue, `issues/{id}/{path}` a plug-in resource on it; the
 * host endpoints create, update, search, copy and command issues (see HostEndpoints.kt).
 */
@Path("issues")
class IssuesResource : HostIssuesEndpoints() {
    private val plugins get() = HostRest.issuePlugins

    private fun issue(id: String): Issue = (findById(Issue::class, id) ?: throw NotFoundException()).also { it.assertAccess() }

    @Path("{id}")
    fun issueResource(@PathParam("id") id: String): Any = SingleValueWithSubResources(issue(id))

    @Path("{id}/{path}")
    fun plugin(@PathParam("id") id: String, @PathParam("path") path: String): Any {
        val plugin = plugins[path] ?: return SingleValueWithSubResources(issue(id)).getSubResource(path)
        return plugin(issue(id))
    }
}
