/*
 * Supplies the board-specific steps for a draft swimlane issue: the draft is created through the
 * board sprint's agile, then added to that sprint's issues.
 */
package jetbrains.youtrack.agile.sprint

import jetbrains.charisma.persistent.Issue
import jetbrains.youtrack.agile.persistence.getProjectsForIssueCreation
import jetbrains.youtrack.agile.settings.DraftSwimlaneResourceFactory

object BoardDraftSwimlaneResourceFactory : DraftSwimlaneResourceFactory<Board>() {

    /**
     * Requires both the sprint and its agile to be set; otherwise the non-null assertions throw.
     */
    override fun Board.createDraftSwimlane(): Issue {
        val sprint = this.sprint!!
        val agile = sprint.agile!!
        return agile.createDraftSwimlane { agile.xdEntity.getProjectsForIssueCreation() }
    }

    override fun Board.postProcess(draft: Issue) {
        val sprint = this.sprint!!
        sprint.issues.add(draft)
    }
}
