// Stand-in for the host: finding a project by short name, and the server's base address.
package jetbrains.youtrack.core.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.issue.XdProject

object ProjectImpl {
    @JvmStatic
    fun findProject(shortName: String): Entity? = XdProject.findByShortName(shortName)?.entity
}

class XdNotificationsConfig(val baseUrl: String) {
    companion object {
        /** The base address; the host example sets it at start. */
        @Volatile
        var baseUrl = "http://127.0.0.1:8080"

        fun get() = XdNotificationsConfig(baseUrl)
    }
}
