// Stand-in for the host: the lifecycle, user and group hooks that plug-ins implement.
package jetbrains.youtrack.api.application

interface AppLifecycleListener {
    fun start() {}
    fun stop() {}
}
