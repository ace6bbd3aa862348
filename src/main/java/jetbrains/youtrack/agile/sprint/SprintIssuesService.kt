package jetbrains.youtrack.agile.sprint

import jetbrains.youtrack.agile.persistence.getReportedIssues
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.parser.LiteralUtils
import jetbrains.youtrack.core.persistent.issue.XdIssue
import kotlinx.dnq.query.XdQuery

internal fun Sprint.unresolvedIssues(): XdQuery<XdIssue> {
    val agile = agile
    val sprintsSettings = agile?.sprintsSettings
    val explicitQuery = sprintsSettings?.explicitQuery
    // Appended only when the sprint is not explicit and a query exists, giving "#<unresolved> and
    // (<query>)".
    val boardQuery = when {
        (sprintsSettings?.isExplicit ?: false) || explicitQuery == null -> ""
        else -> " " + LiteralUtils.and + " " + with(LiteralUtils) { explicitQuery.inParentheses }
    }
    val query = "#" + localizer.localizedMsgInServerLocale("youtrack.states.unresolved") + boardQuery
    return xdEntity.getReportedIssues(query, true)
}
