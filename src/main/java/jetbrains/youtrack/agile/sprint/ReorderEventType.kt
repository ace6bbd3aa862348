/*
 * Maps sprint and backlog reorders to their sprint issue event types.
 */
package jetbrains.youtrack.agile.sprint

import jetbrains.youtrack.event.liveupdate.EventType

enum class ReorderEventType(val evt:EventType) {SPRINT(SprintIssueEventType.REORDER), BACKLOG(SprintIssueEventType.BACKLOG_REORDER)}
