// Stand-in for the host: searching issues by a query, as a user.
package jetbrains.youtrack.host

import jetbrains.charisma.parser.search.ParseErrorException
import jetbrains.charisma.persistent.parser
import jetbrains.youtrack.context.Context
import jetbrains.youtrack.core.legacy.transactionalReadonly
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.getLoggedInUserOrNull
import jetbrains.youtrack.core.security.principalManager
import kotlinx.dnq.query.toList

object HostSearch {
    /** The issues [user] finds with [query] in [projects] (all projects when null or empty); throws [ParseErrorException] for a query with errors. */
    fun search(user: XdUser, query: String, projects: Iterable<XdProject>? = null): List<XdIssue> = asUser(user) {
        transactionalReadonly {
            val context = Context()
            val result = parser.parse(projects ?: emptyList(), query, context)
            val errors = result.getParseErrors(context, user).toList()
            if (errors.isNotEmpty()) throw ParseErrorException(errors, context, "HostSearch.query", "Can't parse the query")
            result.getIssues(context, user).toList()
        }
    }
}

/** Runs [block] with [user] as the logged-in user of the thread. */
internal fun <T> asUser(user: XdUser, block: () -> T): T {
    if (getLoggedInUserOrNull() == user.entity) return block()
    principalManager.setTemporaryServerPrincipal(user.entity)
    try {
        return block()
    } finally {
        principalManager.unsetTemporaryServerPrincipal()
    }
}
