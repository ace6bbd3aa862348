/*
 * Command executor that takes an issue out of every sprint on the field's board, after checking
 * that the board is valid.
 */
package jetbrains.youtrack.agile.persistence.parser

import jetbrains.mps.webr.runtime.templateComponent.LogicException
import jetbrains.youtrack.agile.Localization
import jetbrains.youtrack.agile.persistence.status
import jetbrains.youtrack.api.commands.ICommandExecutor
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.gaprest.db.util.asIterable

open class RemoveAllBoardSprintsCommandExecutor(override val field: BoardSprintField) : ICommandExecutor {

    override fun getDebugDescription(): String = "remove issue from all sprints"

    override fun getPresentation(): String = localizer.localizedMsgInServerLocale("RemoveAllBoardSprintsCommandExecutor.Remove_issue_from_board_{0}", field.agile.name)

    override fun isTailCommand(): Boolean = false

    override fun execute(issue: XdIssue) {
        // An invalid board stops the command with a localized LogicException before any sprint is
        // touched.
        if (!field.agile.status.isValid) {
            throw LogicException(Localization.agileBoardIsInvalid())
        }
        // The sprint logic is fetched once and reused for each sprint.
        val logic = field.agile.sprintLogic
        for (sprint in field.agile.sprints.asIterable()) {
            // tryRemoveIssue is called for each sprint in turn, without first checking whether the
            // issue belongs to it.
            logic.tryRemoveIssue(sprint, issue)
        }
    }
}
