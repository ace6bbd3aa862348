// Stand-in for the host: live-update events about one issue.
package jetbrains.youtrack.event.issue

import jetbrains.charisma.persistent.Issue
import jetbrains.youtrack.event.liveupdate.EventType
import jetbrains.youtrack.event.persistent.ITypedEvent

/** [matchesSearch]: whether the issue matches the subscription's search. */
open class IssueEvent(private val eventType: EventType?, val matchesSearch: Boolean) : ITypedEvent {
    override fun getEventType(): String? = eventType?.id
}

open class IssueAddOrUpdateEvent(val issue: Issue?, eventType: EventType?, matchesSearch: Boolean) : IssueEvent(eventType, matchesSearch)

/** Messages (e.g. of an applied command) for their author's subscriptions. */
class MessageEvent(val issue: Issue, val messages: List<String>, search: Boolean) : IssueEvent(IssueEventType.MESSAGE, search)

/** The host's own event types. */
enum class IssueEventType(override val id: String) : EventType {
    MESSAGE("issueMessage"), UPDATE("issueUpdate"), REMOVE("issueRemove")
}
