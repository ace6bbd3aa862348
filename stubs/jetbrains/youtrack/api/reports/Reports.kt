// Stand-in for the host: the reports plug-in that makes the report of a sprint.
package jetbrains.youtrack.api.reports

import jetbrains.youtrack.api.reports.agile.ReportEntity
import jetbrains.youtrack.api.reports.agile.SprintEntity

object AgileReportsRestPlugin {
    /** The host stand-in has no reports, so no sprint has one. */
    fun reportOf(sprint: SprintEntity): ReportEntity? = null
}

val agileReportsRestPlugin = AgileReportsRestPlugin
