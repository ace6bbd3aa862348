package jetbrains.youtrack.agile.rest

import javax.ws.rs.POST
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType.APPLICATION_JSON
import jetbrains.charisma.persistent.issue.IssueNode
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Resource
import jetbrains.youtrack.agile.settings.Agile

/**
 * The backlog of a board as a tree of issues: `agiles/{board}/backlogIssueTree`.
 */
interface BacklogTreeResource {
    fun getTree(ignored: Iterable<IssueNode>): Iterable<IssueNode>?
}

/**
 * The backlog of a board that shows it flat: the backlog search's issues alone, in order.
 */
@Produces(APPLICATION_JSON)
open class FlatBacklogResource(agile: Agile) :
  SubscribingBacklogTreeResource(agile, true),
  Resource<Entity>

/**
 * The backlog of a board without a backlog search: always empty.
 */
@Produces(APPLICATION_JSON)
open class NullBacklogResource : BacklogTreeResource, Resource<Entity> {
    @POST
    override fun getTree(ignored: Iterable<IssueNode>): Iterable<IssueNode>? = emptyList()
}

/**
 * A request to subscribe a live update ticket to the backlog of a board (with the backlog nodes
 * the client shows, and the query that narrows the backlog) or to unsubscribe it.
 */
open class BacklogSubscriptionBean(var subscribe: Boolean = false,
                                   var eventSourceTicketId: String = "") : Entity() {
    var nodes: List<IssueNode> = emptyList()

    var query: String = ""
}
