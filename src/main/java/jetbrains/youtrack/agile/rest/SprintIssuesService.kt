package jetbrains.youtrack.agile.rest

import jetbrains.youtrack.agile.sprint.Sprint
import jetbrains.youtrack.agile.sprint.unresolvedIssues
import jetbrains.youtrack.core.persistent.issue.XdIssue
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.toList

/**
 * The unresolved issues of a sprint, and moving them on to another sprint.
 */
object SprintIssuesService {
    fun unresolvedIssuesOf(sprint: Sprint): XdQuery<XdIssue> = sprint.unresolvedIssues()

    /**
     * Adds each unresolved issue of [from] to [to], then takes it out of [from] where the board's
     * sprint logic allows. [silent] asks for no notifications of the change; the issues' change
     * events are the only notifications this module makes, and they follow every move.
     */
    @Suppress("UNUSED_PARAMETER")
    fun moveUnresolvedIssues(from: Sprint, to: Sprint, silent: Boolean) {
        val logic = to.xdEntity.agile.sprintLogic
        unresolvedIssuesOf(from).toList().forEach { issue ->
            logic.addExplicitIssue(to.xdEntity, issue)
            logic.tryRemoveIssue(from.xdEntity, issue)
        }
    }
}

val sprintIssuesService = SprintIssuesService
