/*
 * Filters a sprint's unsecured, unqueried reported issues through the given agile column.
 */
package jetbrains.youtrack.agile.persistence

import jetbrains.youtrack.core.persistent.issue.XdIssue
import kotlinx.dnq.query.XdQuery

fun XdSprint.getUnsecuredSortedByIdIssues(column: XdAgileColumn) : XdQuery<XdIssue> {
    return column.filterIssues(getReportedIssues())
}
