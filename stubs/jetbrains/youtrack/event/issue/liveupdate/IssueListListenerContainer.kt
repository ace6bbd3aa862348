// Stand-in for the host: subscriptions to lists of issues (e.g. a board's backlog), told of each changed issue.
package jetbrains.youtrack.event.issue.liveupdate

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.event.issue.IssueEvent
import jetbrains.youtrack.event.issue.IssueEventType
import jetbrains.youtrack.event.liveupdate.EventType
import jetbrains.youtrack.event.liveupdate.IssuesListSubscription
import jetbrains.youtrack.event.liveupdate.canReadIssue
import jetbrains.youtrack.event.liveupdate.outputOf
import jetbrains.youtrack.event.persistent.typedChunk
import jetbrains.youtrack.eventSource.liveUpdateLog
import java.util.concurrent.CopyOnWriteArrayList

abstract class IssueListListenerContainer<S : IssuesListSubscription> {
    private val subscriptions = CopyOnWriteArrayList<S>()

    abstract fun createUpdateEvent(subscription: S, issue: TransientEntity, type: EventType, matchesSearch: Boolean): IssueEvent

    abstract fun updateSnapshot(subscription: S, issue: TransientEntity, project: Entity, matchesSearch: Boolean, remove: Boolean)

    /** The subscription that writes to the stream of that ticket. */
    fun findSubscription(ticketId: String): S? = subscriptions.firstOrNull { outputOf(it)?.id == ticketId }

    fun subscribe(subscription: S) {
        subscriptions += subscription
    }

    fun unsubscribe(subscription: S) {
        subscriptions -= subscription
    }

    /** Drops the subscriptions of the store's users and closes their streams. */
    fun close(store: TransientEntityStore) {
        subscriptions.filter { outputOf(it)?.owner?.store === store }.forEach {
            subscriptions -= it
            outputOf(it)?.close()
        }
    }

    /**
     * Called by the host for each added or changed issue. A listed issue, or one of the subscription's projects
     * that matches its search, is sent as an update (made by the subscriber's rights); a listed issue that was
     * deleted or became unreadable is sent as a removal. The snapshot follows.
     */
    internal fun issueChanged(issue: TransientEntity) {
        val project = issue.getLink("project") ?: return
        for (subscription in subscriptions) {
            val output = outputOf(subscription) ?: continue
            val listed = subscription.snapshotIssues.containsKey(issue.id)
            if (!listed && project !in subscription.projects) continue
            principalManager.setTemporaryServerPrincipal(output.owner)
            val event = try {
                if (issue.getProperty("deleted") == true || !output.owner.canReadIssue(issue)) {
                    if (!listed) continue
                    updateSnapshot(subscription, issue, project, false, true)
                    createUpdateEvent(subscription, issue, IssueEventType.REMOVE, false)
                } else {
                    val matches = subscription.matchesIssue(issue)
                    if (!listed && !matches) continue
                    updateSnapshot(subscription, issue, project, matches, false)
                    createUpdateEvent(subscription, issue, IssueEventType.UPDATE, matches)
                }
            } catch (e: RuntimeException) {
                liveUpdateLog.error(e) { "Failed to update ${subscription.getDescription()}" }
                continue
            } finally {
                principalManager.unsetTemporaryServerPrincipal()
            }
            if (!output.write(typedChunk(event))) unsubscribe(subscription)
        }
    }
}
