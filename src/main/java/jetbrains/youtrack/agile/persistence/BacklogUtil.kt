/*
 * Checks whether an issue satisfies an agile board's backlog search query, evaluated for the
 * logged-in user. Any failure is logged and treated as no match.
 */
package jetbrains.youtrack.agile.persistence

import jetbrains.charisma.main.isEmpty
import jetbrains.charisma.persistent.parser
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.youtrack.context.Context
import jetbrains.youtrack.core.persistent.issue.XdIssue
import mu.KLogger

/**
 * The getter calls XdAgile.logger() again on every access.
 */
val log: KLogger
    get() = XdAgile.logger()

fun XdAgile.issueMatchesBacklog(issue: XdIssue): Boolean {
    try {
        val ctx = Context()
        // A missing backlog or a backlog without a query is parsed as an empty string.
        val parseResult = parser.parse(
                emptyList(),
                backlog?.query ?: "",
                ctx
        )
        // Because of the short-circuit, matchesIssue runs only when the query parsed with no
        // errors.
        return parseResult.getParseErrors(ctx, xdLoggedInUser).isEmpty() &&
                parseResult.matchesIssue(issue, ctx, xdLoggedInUser)
    } catch (e: Throwable) {
        log.error(e) { "Can't check whether the issue matches the backlog" }
        return false
    }
}
