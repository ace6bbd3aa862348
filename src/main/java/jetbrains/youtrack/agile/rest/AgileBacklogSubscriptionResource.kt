/*
 * REST endpoint that turns an agile board's live backlog subscription on or off. A POST names an
 * event source ticket, which must already have a sprint subscription for this agile and the
 * logged-in user; otherwise a not-found error is thrown. Subscribing loads the backlog issues in
 * order and replaces any backlog subscription on that ticket with a new one tied to the sprint
 * subscription. Unsubscribing just drops it. The response echoes the subscribe flag and the ticket
 * id.
 */
package jetbrains.youtrack.agile.rest

import javax.ws.rs.POST

import jetbrains.charisma.persistent.issue.IssueNode
import jetbrains.charisma.persistent.issue.IssueTreeLoader
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Resource
import jetbrains.youtrack.agile.settings.Agile
import jetbrains.youtrack.agile.settings.backlogListenerContainer
import jetbrains.youtrack.agile.settings.sprintListenerContainer
import jetbrains.youtrack.agile.sprint.Sprint
import jetbrains.youtrack.context.Context
import jetbrains.youtrack.event.liveupdate.toIdMap
import jetbrains.youtrack.gaprest.exception.LocalizedNotFoundException
import jetbrains.youtrack.gaprest.exception.require
import jetbrains.youtrack.gaprest.exception.throwPropertyRequiredException

import kotlinx.dnq.toXd

class AgileBacklogSubscriptionResource(val agile: Agile) : Resource<Entity> {

  @POST
  fun updateSubscription(value: BacklogSubscriptionBean): BacklogSubscriptionBean {
    require(value, BacklogSubscriptionBean::subscribe)
    require(value, BacklogSubscriptionBean::eventSourceTicketId) // has eventSourceTicketId field

    val ticketId = value.eventSourceTicketId
    // An empty ticket id is rejected the same way as a missing one.
    if (ticketId.isNotEmpty()) {
      val user = loggedInUser
      val subscriptions = sprintListenerContainer.getAgileSubscriptions(agile.entity, user)
      val sprintSubscription = Sprint.findSubscription(subscriptions, ticketId)
      if (sprintSubscription != null) {
        val subscribe = value.subscribe
        if (subscribe) {
          require(value, BacklogSubscriptionBean::nodes) // has nodes field

          // Only the first component of the toIdMap pair is used, and its keys also build the
          // IssueNode list passed below.
          val mapAndSet = value.nodes.toIdMap()
          val issuesMap = mapAndSet.component1()
          val query = if (value.provides(BacklogSubscriptionBean::query)) value.query else ""
          val provider = IssueTreeLoader.getOrderProvider(agile.xdEntity.backlog!!, query, false)
          val sortedIssues = provider.getIssues(user.toXd(), Context(), true)
          // The old subscription for the ticket is removed first, so a repeated subscribe replaces
          // it instead of adding a second one.
          backlogListenerContainer.findSubscription(ticketId)?.let { backlogListenerContainer.unsubscribe(it) }
          val backlogSubscription = SubscribingBacklogTreeResource.createBacklogSubscription(
              agile,
              issuesMap,
              sprintSubscription,
              sortedIssues,
              issuesMap.map { IssueNode(it.key) })
          backlogListenerContainer.subscribe(backlogSubscription)
        } else {
          backlogListenerContainer.findSubscription(ticketId)?.let { backlogListenerContainer.unsubscribe(it) }
        }
        return BacklogSubscriptionBean(subscribe, ticketId)
      } else {
        throw LocalizedNotFoundException("SprintSubscription.no_subscription_for_ticket_id", ticketId)
      }
    } else {
      throwPropertyRequiredException(BacklogSubscriptionBean::eventSourceTicketId)
    }
  }
}
