// Stand-in for the host: who may read or change an issue.
package jetbrains.youtrack.persistent.security

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.SecurityCompatible
import kotlinx.dnq.query.any
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.isEmpty

object IssueSecurityService {
    /** The project permission, then the issue's visibility: its owner, its users, or a member of its groups. */
    fun isAccessibleNonDraft(issue: SecurityCompatible, operation: Operation, user: XdUser, project: XdProject): Boolean {
        val permission = if (operation == Operation.READ) Permission.READ_ISSUE else Permission.UPDATE_ISSUE
        if (!user.hasPermissionInProject(permission, project)) return false
        if (issue.permittedGroup.isEmpty() && issue.permittedUser.isEmpty()) return true
        return issue.permittedOwner == user || issue.permittedUser.asSequence().any { it == user } ||
            issue.permittedGroup.asSequence().any { it.contains(user) }
    }
}

val issueSecurityService = IssueSecurityService
