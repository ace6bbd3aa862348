/*
 * Sprint field that holds a single sprint and decides both whether a sprint value may be used with
 * a set of projects and whether an issue matches a sprint. Matching is delegated to the board's
 * sprint logic, with the board pushed as the enclosing issue folder while the check runs.
 */
package jetbrains.youtrack.agile.persistence.parser

import jetbrains.charisma.main.isEmpty
import jetbrains.youtrack.agile.persistence.status
import jetbrains.youtrack.api.context.IContext
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation

import kotlinx.dnq.query.asSequence

open class SprintAloneField(name : String) : BaseSprintField(name) {

    override fun isMultivalue(): Boolean = false

    override fun acceptsFieldValue(
            context: IContext, activity: IContext.Activity, projects : Iterable<XdProject>,
            value: IFieldValue<*>): Boolean {
        // Anything other than a sprint value is rejected, both here and in matchesIssue.
        if (value !is SprintFieldValue) {
            return false
        }
        val sprint = value.fieldValue
        // An unreadable board rejects the value; with an empty project list any readable board is
        // accepted, otherwise the board must share at least one project with the list.
        if (sprint.agile.isAccessible(Operation.READ)) {
            if (!projects.isEmpty()) {
                return sprint.agile.projects.asSequence().any { projects.contains(it) }
            }
            return true
        }
        return false
    }

    override fun matchesIssue(issue: XdIssue, value: IFieldValue<*>?, context: IContext, me: XdUser): Boolean? {
        if (value !is SprintFieldValue) {
            return false
        }
        val sprint = value.fieldValue
        val agile = sprint.agile
        // A board already enclosing the context is not entered again, so a nested match on the
        // same board gives false, as does an invalid board.
        if (agile.status.isValid && !context.isEncloseByIssueFolder(agile)) {
            context.pushEnclosingIssueFolder(agile)
            val matches = agile.sprintLogic.matchesIssue(sprint, issue, context)
            // The board pushed above is popped right after the match, leaving the context's folder
            // stack as it was.
            context.popEnclosingIssueFolder(agile)
            return matches
        }
        return false
    }
}
