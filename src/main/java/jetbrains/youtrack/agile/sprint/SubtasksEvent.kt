/*
 * Issue event about a changed issue's subtasks; its id is that issue's id, throwing if none was
 * given.
 */
package jetbrains.youtrack.agile.sprint

import jetbrains.charisma.persistent.Issue
import jetbrains.youtrack.event.issue.IssueEvent
import jetbrains.youtrack.event.liveupdate.EventType

open class SubtasksEvent(val changedIssue: Issue? = null, eventType: EventType? = null, matchesSearch: Boolean = true) : IssueEvent(eventType, matchesSearch) {
    val id get() = changedIssue!!.id
}
