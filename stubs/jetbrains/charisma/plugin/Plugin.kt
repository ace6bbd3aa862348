// Stand-in for the host: the issue-copy hook and providers of a resource's extensions.
package jetbrains.charisma.plugin

import jetbrains.youtrack.core.persistent.issue.XdIssue

/** Told when issue [from] is copied to [to]. */
interface IssueCopyHandler {
    fun handle(from: XdIssue, to: XdIssue)
}

/** Collects the plug-ins that extend a resource type [E] with extensions [X]. */
abstract class ResourceExtensionProvider<E, X, P> {
    open var extensions: Collection<P> = emptyList()
}
