/*
 * Builds live-update events and snapshot changes for backlog subscriptions on top of the generic
 * issue-list listener container. When an issue changes, createUpdateEvent pairs it with only those
 * of its sprints that sit on the subscribed sprint's board. updateSnapshot then records the issue
 * in the subscription's snapshot map, or drops it from that map.
 */
package jetbrains.youtrack.agile.sprint.liveupdate

import jetbrains.charisma.persistent.asIssue
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.persistence.sprints
import jetbrains.youtrack.agile.sprint.BacklogAddOrUpdateEvent
import jetbrains.youtrack.agile.sprint.Sprint
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.event.issue.IssueEvent
import jetbrains.youtrack.event.issue.liveupdate.IssueListListenerContainer
import jetbrains.youtrack.event.liveupdate.EventType
import jetbrains.youtrack.gaprest.db.XodusDatabase
import kotlinx.dnq.toXd
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.toSet
import mu.KLogging
import org.springframework.stereotype.Component

@Component
open class BacklogListenerContainer : IssueListListenerContainer<BacklogSubscription>() {
    companion object: KLogging()

    override fun createUpdateEvent(
            subscription: BacklogSubscription,
            issue: TransientEntity,
            type: EventType,
            matchesSearch: Boolean
    ): IssueEvent {
        /**
         * Sprints of the subscribed sprint's board, gathered into a set so the filter below is a
         * membership check per issue sprint.
         */
        val sprints = subscription.sprint.agile.sprints.toSet()
        // only the issue's sprints that belong to the subscribed sprint's board
        val issueSprints: List<XdSprint> = issue.toXd<XdIssue>().sprints.asIterable().filter {
            it in sprints
        }
        /**
         * Each matching XdSprint is wrapped as a Sprint over its entity; an issue on none of the
         * board's sprints gets an empty list.
         */
        return BacklogAddOrUpdateEvent(issue.asIssue, issueSprints.map { XodusDatabase.wrap(Sprint::class.java, it.entity) }, type, matchesSearch)
    }

    override fun updateSnapshot(subscription: BacklogSubscription, issue: TransientEntity, project: Entity, matchesSearch: Boolean, remove: Boolean) {
        subscription.snapshotIssues.apply {
            if (remove) {
                remove(issue.id)
            } else {
                // The snapshot maps each issue id to whether it matched the search. The project is
                // kept in a set, so repeats add nothing, and removal leaves it in place.
                put(issue.id, matchesSearch)
                subscription.projects.add(project)
            }
        }
    }
}
