/*
 * When an issue is copied, adds the copy explicitly to each sprint of the source issue whose board
 * also includes the copy's project. Sprints on other boards are skipped.
 */
package jetbrains.youtrack.agile.plugin

import jetbrains.charisma.plugin.IssueCopyHandler
import jetbrains.youtrack.agile.persistence.sprints
import jetbrains.youtrack.core.persistent.issue.XdIssue
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.contains
import org.springframework.stereotype.Component

@Component
class IssueSprintsCopyHandler : IssueCopyHandler {

    override fun handle(from: XdIssue, to: XdIssue) {
        from.sprints.asSequence().forEach {
            val agile = it.agile
            if (to.project in agile.projects) {
                agile.sprintLogic.addExplicitIssue(it, to)
            }
        }
    }
}
