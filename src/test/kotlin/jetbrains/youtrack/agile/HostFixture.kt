package jetbrains.youtrack.agile

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.host.HostExample
import jetbrains.youtrack.host.Seed
import java.io.File
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.Base64
import java.util.stream.Stream

/**
 * The host example started once for all tests, on the demo seed, and calls to its HTTP API.
 */
object HostFixture {
    private val mapper = ObjectMapper()
    private val client = HttpClient.newHttpClient()

    val port: Int by lazy {
        val free = ServerSocket(0).use { it.localPort }
        HostExample(free).apply { open(Seed.read(File("seed/demo.json"))); serve() }
        free
    }

    /** The started program's beans of [type], as the host finds them. */
    fun <T> beans(type: Class<T>): Collection<T> = port.let { ServiceLocator.context!!.getBeansOfType(type).values }

    class Answer(val status: Int, val json: JsonNode)

    private fun request(path: String, user: String?): HttpRequest.Builder = HttpRequest.newBuilder(URI("http://127.0.0.1:$port/api/$path")).apply {
        user?.let { header("Authorization", "Basic " + Base64.getEncoder().encodeToString("$it:".toByteArray())) }
    }

    fun call(method: String, path: String, user: String? = "alice", body: Any? = null): Answer {
        val request = request(path, user)
            .method(method, body?.let { HttpRequest.BodyPublishers.ofString(mapper.writeValueAsString(it)) } ?: HttpRequest.BodyPublishers.noBody())
            .header("Content-Type", "application/json")
        val response = client.send(request.build(), HttpResponse.BodyHandlers.ofString())
        return Answer(response.statusCode(), if (response.body().isBlank()) mapper.createObjectNode() else mapper.readTree(response.body()))
    }

    /** The lines of an event stream as they come; closing them closes the stream. */
    fun lines(path: String, user: String? = "alice"): Stream<String> = client.send(request(path, user).build(), HttpResponse.BodyHandlers.ofLines()).body()

    fun get(path: String, user: String? = "alice") = call("GET", path, user)
    fun post(path: String, body: Any?, user: String? = "alice") = call("POST", path, user, body)

    fun projectId(shortName: String): String =
        get("issues?query=project:%20$shortName&fields=project(id)").json[0]["project"]["id"].asText()

    /** A new board of [user] on DEMO from the template, with a unique name. */
    fun newBoard(name: String, template: String = "scrum", user: String = "alice"): JsonNode =
        post("agiles?template=$template&fields=id,name,sprints(id,name)", mapOf("name" to name, "projects" to listOf(mapOf("id" to projectId("DEMO")))), user).json
}
