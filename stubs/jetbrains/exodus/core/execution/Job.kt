// Stand-in for the host's persistence library: a unit of background work.
package jetbrains.exodus.core.execution

abstract class Job {
    abstract fun execute()

    fun run() = execute()
}
