/*
 * Reads and changes which issues belong to a sprint, delegating membership rules to the agile's
 * sprint logic. Reads start from the sprint logic's issues with drafts and deleted issues
 * excluded. They may then be intersected with a parsed search query, permission-filtered for the
 * logged-in user, or sorted. Writes add or remove an issue; for a swimlane issue, removal also
 * walks its subtask tree and drops the issue from the swimlane sort order.
 */
package jetbrains.youtrack.agile.persistence

import jetbrains.charisma.main.isNotEmpty
import jetbrains.charisma.parser.parseResultUtil
import jetbrains.charisma.parser.search.ParseErrorException
import jetbrains.charisma.persistence.security.excludeDraftsAndDeleted
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.parser
import jetbrains.charisma.persistent.permissions
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.exodus.core.dataStructures.hash.LongHashSet
import jetbrains.mps.webr.runtime.templateComponent.LogicException
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.parser.IParseResult
import jetbrains.youtrack.api.parser.SortProperty
import jetbrains.youtrack.context.Context
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.persistent.subtasks
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.intersect

fun XdSprint.getReportedIssues(
    query: String? = null,
    secured: Boolean = false,
    failOnError: Boolean = false
): XdQuery<XdIssue> {
    var issues = permissions.excludeDraftsAndDeleted(this.agile.sprintLogic.getIssues(this))

    // A null query and an empty query both skip filtering.
    if (query?.isNotEmpty() == true) {
        // With failOnError false, a query with syntax errors yields an empty query, so the
        // intersection returns no issues.
        issues = issues.intersect(findIssues(query, failOnError).first)
    }

    return if (!secured) {
        issues
    } else {
        permissions.apply(loggedInUser, issues.entityIterable).asQuery(XdIssue)
    }
}

/**
 * Returns the sort properties actually applied alongside the sorted issues; a syntax error in the
 * query throws here.
 */
fun XdSprint.getReportedIssuesSorted(query: String? = null): Pair<XdQuery<XdIssue>, Iterable<SortProperty>> {
    val sprintLogic = agile.sprintLogic
    var issues = permissions.excludeDraftsAndDeleted(sprintLogic.getIssues(this))
    var sortProperties = sprintLogic.getSortProperties()

    if (query?.isNotEmpty() == true) {
        val result = findIssues(query, true)
        val resultSortProperties = parseResultUtil.getSortProperties(result.second, null, false)
        // The query's own sort properties replace the sprint logic's defaults only when it
        // supplies at least one.
        if (resultSortProperties.isNotEmpty()) {
            sortProperties = resultSortProperties
        }
        issues = issues.intersect(result.first)
    }

    return parseResultUtil.sort(issues, sortProperties, Context()) to sortProperties
}

fun XdSprint.addIssue(issue: XdIssue) {
    // Throws a LogicException when the issue's project is not one of the agile's projects.
    if (!this.agile.projects.contains(issue.project)) {
        throw LogicException(localizer.localizedMsg("Sprint.Issue_s_project_doesn_t_match_this_agile"))
    }

    val sprintLogic = this.agile.sprintLogic
    // An issue already matched by the sprint returns early, so it is neither added again nor
    // removed from other sprints.
    if (sprintLogic.matchesIssue(this, issue)) {
        return
    }

    sprintLogic.addExplicitIssue(this, issue)
    sprintLogic.tweakAddedIssue(this, issue)

    // Unless the issue is a swimlane or the agile allows cards on several sprints, the issue is
    // removed from every other sprint that holds it.
    if (!this.agile.swimlaneSettingsLogic.isSwimlane(issue) && !this.agile.cardOnSeveralSprints) {
        sprintLogic.getIssueSprints(issue)
            .exclude(this)
            .asIterable()
            .forEach { it.removeIssue(issue) }
    }
}

fun XdSprint.removeIssue(issue: XdIssue) {
    val sprintLogic = this.agile.sprintLogic

    if (this.agile.swimlaneSettingsLogic.isSwimlane(issue)) {
        // Removes the swimlane issue and every subtask reachable from it.
        issue.forItAndAllSubtasks {
            sprintLogic.removeIssue(this, it)
        }
        this.swimlanesSortOrder.removeFromOrder(issue.entityLocalId)
    } else {
        sprintLogic.removeIssue(this, issue)
    }
}

fun XdSprint.removeIssueWithoutSwimlanes(issue: XdIssue) {
    val sprintLogic = this.agile.sprintLogic
    val swimlaneSettingsLogic = this.agile.swimlaneSettingsLogic

    if (swimlaneSettingsLogic.isSwimlane(issue)) {
        issue.forItAndAllSubtasks {
            // Nested subtasks that are swimlanes themselves are kept, but the walk still descends
            // into them, so their own non-swimlane subtasks are removed.
            if (it == issue || !swimlaneSettingsLogic.isSwimlane(it)) {
                sprintLogic.removeIssue(this, it)
            }
        }
        this.swimlanesSortOrder.removeFromOrder(issue.entityLocalId)
    } else {
        sprintLogic.removeIssue(this, issue)
    }
}

// visited keeps each issue from being handled twice when subtask links form a cycle
private fun XdIssue.forItAndAllSubtasks(
    visited: LongHashSet = LongHashSet(),
    action: (XdIssue) -> Unit
) {
    val localId = this.entityLocalId
    if (localId in visited) return

    // The walk is depth-first and pre-order; for a cycle A→B→A, A and B each run once, and the
    // second visit to A stops at the visited check.
    action(this)
    visited.add(localId)

    subtasks.asIterable().forEach { it.forItAndAllSubtasks(visited, action) }
}

fun XdSprint.containsIssue(issue: XdIssue?): Boolean {
    // A null issue is never contained.
    return issue?.let { this.agile.sprintLogic.matchesIssue(this, it) } ?: false
}

private fun XdSprint.findIssues(query: String, failOnError: Boolean): Pair<XdQuery<XdIssue>, IParseResult> {
    val ctx = Context()
    val parseResult = parser.parse(this.agile.projects.asIterable(), query, ctx)
    // A null list of syntax errors is treated as no errors.
    val syntaxErrors = parseResult.syntaxErrors?.toList() ?: emptyList()
    if (syntaxErrors.isNotEmpty()) {
        if (failOnError) {
            throw ParseErrorException(syntaxErrors, ctx, "Sprint.query", "Can't parse sprint query")
        }
        // Without failOnError, a syntax error gives an empty issue query but still returns the
        // parse result.
        return XdIssue.emptyQuery() to parseResult
    }
    // Issues are resolved for the logged-in user across the agile's projects.
    return parseResult.getIssues(ctx, xdLoggedInUser) to parseResult
}
