/*
 * Issue event for a board swimlane with its leading ids; every argument has a default, but reading
 * id throws while the swimlane is null.
 */
package jetbrains.youtrack.agile.sprint

import jetbrains.youtrack.agile.sprint.row.BoardRow
import jetbrains.youtrack.event.issue.IssueEvent
import jetbrains.youtrack.event.liveupdate.EventType

open class SwimlaneEvent(val swimlane: BoardRow? = null,
                         val leadingIds: List<Long> = mutableListOf(),
                         eventType: EventType? = null,
                         matchesSearch: Boolean = true) : IssueEvent(eventType, matchesSearch) {
    val id get() = swimlane!!.id
}
