/*
 * Concrete backlog subscription holding the event output, snapshot state and optional search for
 * one sprint. The listener container mutates snapshotIssues and projects, matchesIssue filters
 * issues through the search, and handlePing answers a ping through a queue closed right after use.
 */
package jetbrains.youtrack.agile.sprint.liveupdate

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.event.liveupdate.SubscriptionsQueue
import jetbrains.youtrack.eventSource.EventOutputContainer
import jetbrains.youtrack.gaprest.db.contains
import java.util.concurrent.locks.ReentrantLock

class BacklogSubscriptionImpl(
        val output: EventOutputContainer,
        override val snapshotIssues: MutableMap<EntityId, Boolean>,
        override val projects: MutableSet<Entity>,
        val search: Iterable<Entity>?,
        override val sprint: XdSprint
) : BacklogSubscription {

    fun handlePing() {
        SubscriptionsQueue(null, ReentrantLock()).use { queue ->
            queue.doHandlePing(sprint.entity, this, output.owner)
        }
    }

    override fun matchesIssue(issue: TransientEntity): Boolean {
        // A null search accepts every issue; otherwise the issue must be among the search
        // entities.
        return search == null || contains(issue.store.queryEngine, search, issue)
    }
}
