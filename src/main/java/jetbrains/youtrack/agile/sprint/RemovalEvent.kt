/*
 * Live-update event for an issue taken off a board, noting whether it still matches the backlog.
 */
package jetbrains.youtrack.agile.sprint

import jetbrains.charisma.persistent.Issue
import jetbrains.youtrack.event.issue.IssueEvent
import jetbrains.youtrack.event.liveupdate.EventType

open class RemovalEvent(open val removedIssue: Issue? = null,
                   open val matchesBacklog: Boolean = false,
                   eventType: EventType? = null,
                   matchesSearch: Boolean = true) : IssueEvent(eventType, matchesSearch) {
    /**
     * Uses the removed issue's id; throws when none was given.
     */
    open val id: String get() = removedIssue!!.id
}
