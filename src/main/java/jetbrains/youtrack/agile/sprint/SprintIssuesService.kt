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

/**
 * The unresolved issues of sprints, and their move to the next sprint.
 */
object SprintIssuesService {
    fun unresolvedIssuesOf(sprint: Sprint): XdQuery<XdIssue> = sprint.unresolvedIssues()

    /**
     * Puts the unresolved issues of source into target, those the target's board lets the user
     * change. The host sends no notifications of sprint changes, so silently changes nothing here.
     */
    fun moveUnresolvedIssues(source: Sprint, target: Sprint, silently: Boolean) = IssuesStream(source, target).move()
}
