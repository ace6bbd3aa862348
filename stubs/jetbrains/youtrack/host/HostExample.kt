// Stand-in for the host: the example that starts the module as the tracker would.
// It opens the in-memory store and the Spring context of the module and serves HTTP under /api.
package jetbrains.youtrack.host

import com.sun.net.httpserver.HttpServer
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.agile.AgileConfiguration
import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory
import org.glassfish.jersey.server.ResourceConfig
import org.springframework.context.annotation.AnnotationConfigApplicationContext
import java.net.URI

class HostExample(val port: Int) {
    val store: TransientEntityStore = DnqUtils.store
    val context = AnnotationConfigApplicationContext()
    lateinit var server: HttpServer

    fun start(): HostExample {
        context.beanFactory.registerSingleton("transientEntityStore", store)
        context.register(AgileConfiguration::class.java)
        context.refresh()
        server = JdkHttpServerFactory.createHttpServer(URI("http://127.0.0.1:$port/api/"), ResourceConfig())
        return this
    }

    fun stop() {
        server.stop(0)
        context.close()
    }
}

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8080
    val host = HostExample(port).start()
    Runtime.getRuntime().addShutdownHook(Thread { host.stop() })
    println("Serving http://127.0.0.1:$port/api/")
}
