// Stand-in for the host: the reports plug-in's REST side.
package jetbrains.youtrack.api.reports

import jetbrains.youtrack.api.reports.agile.ReportEntity
import jetbrains.youtrack.api.reports.agile.SprintEntity

object AgileReportsRestPlugin {
    /** The report of [sprint]; the example host has no reports plug-in, so there is none. */
    fun reportOf(sprint: SprintEntity): ReportEntity? = null
}

val agileReportsRestPlugin = AgileReportsRestPlugin
