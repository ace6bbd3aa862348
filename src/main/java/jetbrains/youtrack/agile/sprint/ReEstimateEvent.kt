/*
 * Live-update event for an issue whose estimate changed, holding the old and new values along with
 * the event type and search-match flag.
 */
package jetbrains.youtrack.agile.sprint

import jetbrains.charisma.persistent.Issue
import jetbrains.youtrack.event.issue.IssueEvent
import jetbrains.youtrack.event.liveupdate.EventType

open class ReEstimateEvent(open val reestimatedIssue: Issue? = null,
                   open val old: Any? = null,
                   open val new: Any? = null,
                   eventType: EventType? = null,
                   matchesSearch: Boolean = true) : IssueEvent(eventType, matchesSearch) {
    /**
     * Throws if no issue was given.
     */
    open val id: String get() = reestimatedIssue!!.id
}
