// Stand-in for the host: the agile reports (burndown, cumulative flow...) of sprints.
package jetbrains.youtrack.api.reports.agile

import jetbrains.gap.resource.metadata.DelegateProvider

/** A sprint as the reports see it. */
interface SprintEntity {
    val unresolvedIssuesCount: Int
    val previousSprint: SprintEntity?
    val report: ReportEntity?
}

/** A report of a sprint. */
open class ReportEntity : DelegateProvider<ReportEntity>()
