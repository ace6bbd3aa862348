/*
 * Describes a live-update event about one board cell, located by its row and column and optionally
 * carrying the affected issue.
 */
package jetbrains.youtrack.agile.sprint

import jetbrains.charisma.persistent.Issue
import jetbrains.youtrack.agile.sprint.row.BoardRow
import jetbrains.youtrack.event.issue.IssueEvent
import jetbrains.youtrack.event.liveupdate.EventType

open class CellEvent (
        open val row: BoardRow? = null,
        open val column: BoardColumn? = null,
        open val issue: Issue? = null,
        eventType: EventType? = null,
        matchesSearch: Boolean = true) : IssueEvent(eventType, matchesSearch) {
    /**
     * Joins the row id and column id with a dot, for example "r1" and "c2" give "r1.c2"; throws if
     * either is null.
     */
    open val id: String get() = row!!.id + "." + column!!.id
}
