/*
 * Turns a sprint command into an action on one issue. getPresentation builds a localized label
 * that names the sprint, or the board when the board has sprints disabled. execute first checks
 * the board's status, then removes the issue from the sprint when the command is remove and adds
 * it in every other case. The executor has no field and is never a tail command.
 */
package jetbrains.youtrack.agile.persistence.parser

import jetbrains.mps.webr.runtime.templateComponent.LogicException
import jetbrains.youtrack.agile.Localization
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.persistence.addIssue
import jetbrains.youtrack.agile.persistence.getStatus
import jetbrains.youtrack.agile.persistence.removeIssue
import jetbrains.youtrack.api.commands.ICommandExecutor
import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.core.persistent.issue.XdIssue
import org.apache.commons.text.StringEscapeUtils.escapeHtml4

/**
 * command may be null: the label then uses the localized "Set" action, and execute adds the issue,
 * since only the remove command removes.
 */
class SprintCommandExecutor(private val sprint: XdSprint, private val command: PredefinedCommandType?) : ICommandExecutor {

    override fun getDebugDescription(): String {
        return sprint.name
    }

    override val field: IField? = null

    override fun getPresentation(): String {
        val action = command?.name ?: localizer.localizedMsgInServerLocale("SprintCommandExecutor.Set")
        // When the board has sprints disabled, the board name is shown instead of the sprint name;
        // either is escaped, as the presentation is markup.
        return if (sprint.agile.disableSprints) {
            localizer.localizedMsgInServerLocale("SprintCommandExecutor.{0}_board_{1}", action, "<span class=\"bold\">${escapeHtml4(sprint.agile.name)}</span>")
        } else {
            localizer.localizedMsgInServerLocale("SprintCommandExecutor.{0}_sprint_{1}", action, "<span class=\"bold\">${escapeHtml4(sprint.name)}</span>")
        }
    }

    override fun isTailCommand(): Boolean {
        return false
    }

    override fun execute(issue: XdIssue) {
        // An invalid board aborts with a LogicException before the sprint is changed in any way.
        if (!sprint.agile.getStatus().isValid) throw LogicException(Localization.agileBoardIsInvalid())
        // This is an identity comparison with the remove constant, so any other command type,
        // including null, falls through to adding the issue.
        if (command === PredefinedCommandType.remove) {
            sprint.removeIssue(issue)
        } else {
            sprint.addIssue(issue)
        }
    }
}
