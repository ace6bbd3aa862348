// Stand-in for the host: the example that starts the module as the tracker would. It opens the
// in-memory store and the Spring context of the module, loads a seed, runs the module's pending
// migrations and lifecycle listeners, and serves HTTP under /api.
package jetbrains.youtrack.host

import com.sun.net.httpserver.HttpServer
import jetbrains.mps.webr.runtime.listeners.EventsMultiplexerProxy
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.agile.AgileConfiguration
import jetbrains.youtrack.api.application.AppLifecycleListener
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.persistent.listeners.LocalXdListener
import jetbrains.youtrack.refactoring.XdRefactoring
import org.springframework.context.annotation.AnnotationConfigApplicationContext
import java.io.File

class HostExample(val port: Int) {
    val context = AnnotationConfigApplicationContext()
    var server: HttpServer? = null

    /** Opens the context, loads the seed (if any) and runs the module's migrations and listeners. */
    fun open(seed: Seed?): String? {
        context.register(HostConfiguration::class.java, AgileConfiguration::class.java)
        context.refresh()
        ServiceLocator.context = context
        val multiplexer = context.getBean(EventsMultiplexerProxy::class.java)
        context.getBeansOfType(LocalXdListener::class.java).values.forEach { multiplexer.addListener(it.entityType, it.asEntityListener()) }
        val loaded = seed?.let { transactional { it.load() } }
        context.getBeansOfType(XdRefactoring::class.java).values.forEach { refactoring ->
            transactional { if (!refactoring.isApplied) refactoring.apply() }
        }
        context.getBeansOfType(AppLifecycleListener::class.java).values.forEach { it.start() }
        jetbrains.charisma.keyword.prefixTrees.ensureInit()
        return loaded
    }

    fun serve(): HostExample {
        server = HostRest.serve(port, HostRest.config(HostRest.rootResources(context), HostRest.issuePlugins(context)))
        return this
    }

    fun stop() {
        server?.stop(0)
        context.getBeansOfType(AppLifecycleListener::class.java).values.forEach { it.stop() }
        context.close()
    }
}

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8080
    val host = HostExample(port)
    val loaded = host.open(args.getOrNull(1)?.let { Seed.read(File(it)) })
    loaded?.let { println("Loaded $it") }
    host.serve()
    Runtime.getRuntime().addShutdownHook(Thread { host.stop() })
    println("Serving http://127.0.0.1:$port/api/")
}
