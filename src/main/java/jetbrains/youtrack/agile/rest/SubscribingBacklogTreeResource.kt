/*
 * Serves an agile board's backlog as an issue tree over POST, returning either the subtree under
 * one issue or the whole backlog filtered by a query. After a full tree is built, the
 * onHierarchyBuilt hook swaps the board's live-update backlog subscription for a fresh one. The
 * companion object builds that subscription from the loaded nodes: which issues matched the query,
 * the projects involved, and the source iterable, which is passed as null when it is empty.
 */
package jetbrains.youtrack.agile.rest

import com.jetbrains.teamsys.dnq.database.UniversalEmptyEntityIterable

import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

import javax.ws.rs.POST

import jetbrains.charisma.main.findSecuredByIdOrNull
import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.issue.IssueNode
import jetbrains.charisma.persistent.issue.IssueTreeLoader
import jetbrains.charisma.persistent.queries.toTransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.iterate.EntityIterableBase
import jetbrains.exodus.query.TreeKeepingEntityIterable
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.agile.settings.Agile
import jetbrains.youtrack.agile.settings.backlogListenerContainer
import jetbrains.youtrack.agile.sprint.liveupdate.BacklogSubscription
import jetbrains.youtrack.agile.sprint.liveupdate.BacklogSubscriptionImpl
import jetbrains.youtrack.agile.sprint.liveupdate.SprintSubscription
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.gaprest.filters.gapRequest

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.toXd

open class SubscribingBacklogTreeResource(val agile: Agile, flatten: Boolean) : IssueTreeLoader(agile.xdEntity.backlog!!, flatten, false), BacklogTreeResource {

    companion object {
        /**
         * Collects the project of every issue in the result, then adds the projects named by the
         * backlog query; because it is a set, a project that appears in both places is kept once.
         */
        private fun getProjects(agile: Agile, result: List<IssueNode>): MutableSet<Entity> {
            val backlogProjects: XdQuery<*> = agile.backlog!!.xdEntity.queryProjects
            // When the backlog query names no projects, all of the board's projects are used
            // instead.
            val xdQuery: XdQuery<*> = backlogProjects.let { if (it.isEmpty()) agile.xdEntity.projects else it }
            val session = DnqUtils.getCurrentTransientSession()
            val projects: MutableSet<Entity> = Collections.newSetFromMap(ConcurrentHashMap<Entity, Boolean>(result.size)).apply {
                result.forEach {
                    // Nodes that have no issue, or whose issue resolves to no project, are
                    // skipped.
                    it.issue?.toTransientEntity(session)?.toXd<XdIssue>()?.project?.entity?.let { project ->
                        add(project)
                    }
                }
            }
            return projects.apply {
                addAll(xdQuery.entityIterable)
            }
        }

        // An iterable backed by an empty source is passed on as null.
        private fun adjustIterable(iterable: Iterable<Entity>): Iterable<Entity>? {
            val unwrapped: EntityIterableBase? = iterable.unwrap()
            // Both the exodus empty iterable and the DNQ universal empty iterable count as empty,
            // so either one produces null.
            return if (unwrapped != null && (unwrapped.source == EntityIterableBase.EMPTY || unwrapped.source == UniversalEmptyEntityIterable.INSTANCE)) {
                null
            } else {
                iterable
            }
        }

        /**
         * Returns the underlying EntityIterableBase, or null if this is neither kind of iterable
         * or the wrapped instance is of another type.
         */
        private fun Iterable<Entity>.unwrap(): EntityIterableBase? {
            when (this) {
                is TreeKeepingEntityIterable -> {
                    // The tree-keeping wrapper only has an instance after instantiate() is called,
                    // so reading instance first would miss it.
                    this.instantiate()
                    this.instance.let {
                        if (it is EntityIterableBase) {
                            return it
                        }
                    }
                }
                is EntityIterableBase -> {
                    return this
                }
            }
            return null
        }

        /**
         * Maps each node's issue id to whether that node matched the query; nodes without an issue
         * are left out, and if an id repeats, the last node's value wins.
         */
        private fun createMatchIssueMap(nodes: ArrayList<IssueNode>): ConcurrentHashMap<EntityId, Boolean> {
            val issueMap = ConcurrentHashMap<EntityId, Boolean>(nodes.size)
            nodes.forEach { issueNode ->
                issueNode.issue?.let {
                    issueMap[it] = issueNode.matches
                }
            }
            return issueMap
        }

        fun createBacklogSubscription(agile: Agile, issueMap: ConcurrentHashMap<EntityId, Boolean>,
                                      subscription: SprintSubscription, iterable: Iterable<Entity>,
                                      result: List<IssueNode>): BacklogSubscription =
                BacklogSubscriptionImpl(subscription.output, issueMap, getProjects(agile, result),
                        adjustIterable(iterable), subscription.sprint)
    }

    @POST
    override fun getTree(ignored: Iterable<IssueNode>): Iterable<IssueNode>? {
        // A subTree parameter takes precedence and the query is ignored; an unknown or
        // inaccessible issue id yields an empty list rather than an error.
        gapRequest?.getParameter("subTree")?.let {
            findSecuredByIdOrNull(Issue::class.java, it)?.let {
                return getSubTree(it)
            }
            return emptyList()
        }
        // Otherwise the full tree is loaded for the query parameter, which may be null.
        return getIssuesTree(gapRequest?.getParameter("query"), null, 0)
    }

    override fun onHierarchyBuilt(result: ArrayList<IssueNode>, iterable: Iterable<Entity>) {
        // Only full-tree loads replace the subscription, so a subtree request leaves the existing
        // one in place.
        if (gapRequest?.getParameter("subTree") == null) {
            (agile.getCurrentSubscription())?.let { subscription ->
                backlogListenerContainer.findSubscription(subscription.output.id)?.let {
                    backlogListenerContainer.unsubscribe(it)
                }
                backlogListenerContainer.subscribe(createBacklogSubscription(agile,
                        createMatchIssueMap(result), subscription, iterable, result))
            }
        }
    }
}
