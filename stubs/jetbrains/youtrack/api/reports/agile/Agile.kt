// Stand-in for the host: the sprint and report entities of the reports plug-in.
package jetbrains.youtrack.api.reports.agile

import jetbrains.gap.resource.Entity

/** A sprint as the reports plug-in sees it. */
interface SprintEntity {
    val unresolvedIssuesCount: Int
    val previousSprint: SprintEntity?
    val report: ReportEntity?
}

/** A report of a sprint (burndown, cumulative flow...). */
abstract class ReportEntity : Entity()
