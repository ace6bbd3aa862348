/*
 * Holds board helpers: a default swimlane count, a reject-all issue filter and the current
 * request's query parameter.
 */
@file:JvmName("BoardKt")

package jetbrains.youtrack.agile.sprint

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.gaprest.filters.getGapRequest

const val defaultTopSwimlanes = 10

// Issue filter that never matches
val nop: (XdIssue) -> Boolean = { _ -> false }

/**
 * Returns null when there is no current request or the parameter is absent.
 */
fun query(): String? {
    return getGapRequest()?.getParameter(Board.QUERY_PARAM_NAME)
}
