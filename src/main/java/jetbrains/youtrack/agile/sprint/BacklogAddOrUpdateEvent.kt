/*
 * Defines an issue add-or-update event that also carries a list of sprints, which is empty by
 * default.
 */
package jetbrains.youtrack.agile.sprint

import jetbrains.charisma.persistent.Issue
import jetbrains.youtrack.event.issue.IssueAddOrUpdateEvent
import jetbrains.youtrack.event.liveupdate.EventType

open class BacklogAddOrUpdateEvent(backlogIssue: Issue? = null,
                                   open val sprints: List<Sprint> = emptyList(),
                                   eventType: EventType? = null,
                                   matchesSearch: Boolean = false) : IssueAddOrUpdateEvent(backlogIssue, eventType, matchesSearch) {
    /**
     * Uses the event's issue id. Reading this on an event built with the default null issue
     * throws.
     */
    open val id: String
        get() = issue!!.id
}
