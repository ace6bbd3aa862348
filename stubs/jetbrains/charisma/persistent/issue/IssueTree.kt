// Stand-in for the host: the issues of a saved search as a tree (issues under their parent issues), and their order.
package jetbrains.charisma.persistent.issue

import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.youtrack.context.Context
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.host.HostSearch
import jetbrains.youtrack.persistent.XdSavedQuery
import jetbrains.youtrack.persistent.subtasks
import kotlinx.dnq.query.toList
import kotlinx.dnq.toXd

/** A node of an issue tree: an issue, whether it matches the search (a parent shown for its subtasks may not), and its subtasks. */
open class IssueNode(val issue: EntityId? = null, val matches: Boolean = false, val children: List<IssueNode> = emptyList()) {
    /** The issue's entity id ("typeId-localId"). */
    val id: String? get() = issue?.toString()
}

/**
 * Loads the issues of [savedQuery] as a tree: each issue under its parent issue, a parent that does not match
 * shown for the subtasks that do. [flatten] gives the matching issues alone, in order.
 */
open class IssueTreeLoader(val savedQuery: XdSavedQuery, val flatten: Boolean, val sorted: Boolean) {
    /** Orders the issues of a saved search, narrowed by a further query. */
    class OrderProvider(private val savedQuery: XdSavedQuery, private val query: String?) {
        /** The issues [user] finds, in the order of the search, which runs again each time they are iterated. */
        fun getIssues(user: XdUser, context: Context, sorted: Boolean): Iterable<Entity> = Iterable {
            val text = listOfNotNull(savedQuery.query, query).filter { it.isNotBlank() }.joinToString(" ")
            val projects = savedQuery.queryProjects.toList()
            HostSearch.search(user, text, projects.takeIf { it.isNotEmpty() }).map { it.entity }.iterator()
        }
    }

    companion object {
        @JvmStatic
        fun getOrderProvider(savedQuery: XdSavedQuery, query: String?, sorted: Boolean) = OrderProvider(savedQuery, query)
    }

    /**
     * The tree of the search's issues narrowed by [query], all levels deep (the module asks for no [root] and [depth] 0).
     * Calls [onHierarchyBuilt] with every node of the tree and the search.
     */
    fun getIssuesTree(query: String?, root: XdIssue?, depth: Int): Iterable<IssueNode>? {
        val search = getOrderProvider(savedQuery, query, sorted).getIssues(xdLoggedInUser, Context(), sorted)
        val matching = search.map { it.toXd<XdIssue>() }
        val nodes = ArrayList<IssueNode>()
        val result = if (flatten) {
            matching.map { IssueNode(it.entityId, true) }.also { nodes.addAll(it) }
        } else {
            val matchingSet = matching.toSet()
            // The top of each matching issue's parent chain, in the order of the search.
            matching.map { issue -> generateSequence(issue) { it.parent }.last() }.distinct().map { node(it, matchingSet, nodes) }
        }
        onHierarchyBuilt(nodes, search)
        return result
    }

    /** The subtasks of [issue] as a tree, each marked whether the search finds it. */
    fun getSubTree(issue: Issue): Iterable<IssueNode>? {
        val matching = getOrderProvider(savedQuery, null, sorted).getIssues(xdLoggedInUser, Context(), sorted).map { it.toXd<XdIssue>() }.toSet()
        val nodes = ArrayList<IssueNode>()
        return issue.xdEntity.subtasks.toList().map { node(it, matching, nodes) }
    }

    /** Told of every node of a loaded tree and the search (its issues as found when iterated). */
    protected open fun onHierarchyBuilt(result: ArrayList<IssueNode>, iterable: Iterable<Entity>) {}

    private fun node(issue: XdIssue, matching: Set<XdIssue>, all: MutableList<IssueNode>): IssueNode {
        val children = issue.subtasks.toList().filter { hasMatch(it, matching) }.map { node(it, matching, all) }
        return IssueNode(issue.entityId, issue in matching, children).also { all.add(it) }
    }

    private fun hasMatch(issue: XdIssue, matching: Set<XdIssue>): Boolean = issue in matching || issue.subtasks.toList().any { hasMatch(it, matching) }
}
