// Stand-in for the host: a resource that a plug-in adds under an entity, at `{entity}/{path}`.
package jetbrains.charisma.plugin

interface PluginResource<T> {
    val path: String

    /** The resource for [item]. */
    operator fun invoke(item: T): Any
}
