/*
 * Sprint logic for boards where sprint membership is stored explicitly in each sprint's issue set,
 * so an issue is in a sprint only when it has been added to that set. Every read goes to
 * sprint.issues, and the query context is ignored. Adding and removing edit that set directly.
 * There are never implicit issues, no sort properties, and nothing extra to adjust on an added
 * issue.
 */
package jetbrains.youtrack.agile.sprint.logic

import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.persistence.sprints
import jetbrains.youtrack.api.context.IContext
import jetbrains.youtrack.api.parser.SortProperty
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.flatMapDistinct
import kotlinx.dnq.query.intersect

internal abstract class ExplicitSprintLogic(agile: XdAgile) : AbstractSprintLogic(agile) {

    override val isExplicit: Boolean = true

    /**
     * Either update access to the board itself or UPDATE_ISSUE permission in the issue's project
     * is enough.
     */
    override fun canChangeIssueSprint(issue: XdIssue, user: XdUser): Boolean =
            agile.isAccessible(Operation.UPDATE, user) || user.hasPermissionInProject(Permission.UPDATE_ISSUE, issue.project)

    /**
     * The issue may sit in sprints of other boards, so the intersection keeps only this board's
     * sprints.
     */
    override fun getIssueSprints(issue: XdIssue): XdQuery<XdSprint> = issue.sprints intersect agile.sprints

    override fun getExplicitIssues(sprint: XdSprint): XdQuery<XdIssue> = sprint.issues

    override fun getImplicitIssues(sprint: XdSprint): XdQuery<XdIssue> = XdIssue.emptyQuery()

    /**
     * Collects the issues of every sprint on the board, and an issue placed in several sprints
     * appears once; the context is unused.
     */
    override fun getIssues(context: IContext): XdQuery<XdIssue> = agile.sprints.flatMapDistinct(XdSprint::issues)

    override fun getIssuesIgnoreQuery(sprint: XdSprint): XdQuery<XdIssue> = getExplicitIssues(sprint)

    override fun getIssues(sprint: XdSprint, context: IContext): XdQuery<XdIssue> = getExplicitIssues(sprint)

    /**
     * Membership is a plain containment test, so the context cannot filter anything out.
     */
    override fun matchesIssue(sprint: XdSprint, issue: XdIssue, context: IContext): Boolean =
            sprint.issues.contains(issue)

    override fun matchesIssueIgnoreQuery(sprint: XdSprint, issue: XdIssue): Boolean = matchesIssue(sprint, issue)

    override fun removeIssue(sprint: XdSprint, issue: XdIssue) {
        sprint.issues.remove(issue)
    }

    /**
     * Removal is unconditional here, exactly as in removeIssue.
     */
    override fun tryRemoveIssue(sprint: XdSprint, issue: XdIssue) {
        removeIssue(sprint, issue)
    }

    override fun addExplicitIssue(sprint: XdSprint, issue: XdIssue) {
        sprint.issues.add(issue)
    }

    override fun tweakAddedIssue(sprint: XdSprint, issue: XdIssue) {
    }

    override fun getSortProperties(): Iterable<SortProperty> {
        return emptyList()
    }
}
