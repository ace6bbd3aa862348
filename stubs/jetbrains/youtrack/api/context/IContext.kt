// Stand-in for the host: what a search or a command runs in (selected issues and projects, enclosing folders).
package jetbrains.youtrack.api.context

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import kotlinx.dnq.XdEntity

interface IContext {
    /** What a field value is resolved for. */
    enum class Activity { SEARCH, COMMAND }

    /** The projects of the selected issues (commands), or the search's projects. */
    val selectedProjects: Iterable<XdProject>

    /** Whether [folder] (a board, a saved search) is being evaluated already; guards against cycles. */
    fun isEncloseByIssueFolder(folder: XdEntity): Boolean
    fun pushEnclosingIssueFolder(folder: XdEntity)
    fun popEnclosingIssueFolder(folder: XdEntity)

    fun allSelectedIssues(predicate: (XdIssue) -> Boolean): Boolean
    fun allSelectedProjects(predicate: (XdProject) -> Boolean): Boolean
}
