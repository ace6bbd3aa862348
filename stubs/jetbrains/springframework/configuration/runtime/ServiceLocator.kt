// Stand-in for the host: beans by name from the running Spring context.
package jetbrains.springframework.configuration.runtime

import org.springframework.context.ApplicationContext

object ServiceLocator {
    /** The host's context; the host example sets it at start. */
    @Volatile
    var context: ApplicationContext? = null

    @JvmStatic
    fun getBean(name: String): Any = (context ?: throw IllegalStateException("No context")).getBean(name)
}
