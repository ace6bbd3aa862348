/*
 * Lists the live-update event kinds for sprint boards, each with the string id it exposes as
 * EventType; ReorderEventType points at the two reorder entries.
 */
package jetbrains.youtrack.agile.sprint

import jetbrains.youtrack.event.liveupdate.EventType

enum class SprintIssueEventType(override val id: String) : EventType {
    CELL("sprintCellUpdate"),
    SWIMLANE("sprintSwimlaneUpdate"),
    SUBTASKS("issueSubtasksChange"),
    REMOVE("sprintIssueRemove"),
    REMOVE_SPRINT("sprintRemove"),
    HIDE("sprintIssueHide"),
    REESTIMATE("sprintIssueReEstimate"),
    REORDER("sprintIssuesReorder"),
    BACKLOG_REORDER("backlogIssuesReorder")
}
