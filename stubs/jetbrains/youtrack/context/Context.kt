// Stand-in for the host: the context of a search or a command.
package jetbrains.youtrack.context

import jetbrains.youtrack.api.context.IContext
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import kotlinx.dnq.XdEntity

/** A command's context has the selected issues; a search's has none, and its projects are those searched in. */
open class Context(val selectedIssues: List<XdIssue> = emptyList(), projects: Iterable<XdProject> = emptyList()) : IContext {
    private val enclosing = ArrayList<XdEntity>()

    override val selectedProjects: Iterable<XdProject> = (selectedIssues.map { it.project } + projects).distinct()

    override fun isEncloseByIssueFolder(folder: XdEntity) = folder in enclosing
    override fun pushEnclosingIssueFolder(folder: XdEntity) {
        enclosing.add(folder)
    }

    override fun popEnclosingIssueFolder(folder: XdEntity) {
        enclosing.lastIndexOf(folder).takeIf { it >= 0 }?.let { enclosing.removeAt(it) }
    }

    override fun allSelectedIssues(predicate: (XdIssue) -> Boolean) = selectedIssues.all(predicate)
    override fun allSelectedProjects(predicate: (XdProject) -> Boolean) = selectedProjects.all(predicate)
}
