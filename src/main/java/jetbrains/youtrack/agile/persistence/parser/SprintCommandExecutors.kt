package jetbrains.youtrack.agile.persistence.parser

import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.api.commands.ICommandExecutor
import jetbrains.youtrack.api.commands.PredefinedCommandType

/**
 * Adds the issue to (or removes it from) the board's current sprint.
 */
class CurrentSprintCommandExecutor(sprint: XdSprint, command: PredefinedCommandType?) : ICommandExecutor by SprintCommandExecutor(sprint, command)

/**
 * Adds the issue to (or removes it from) the board's default sprint, as it is when the command runs.
 */
class DefaultSprintCommandExecutor(private val agile: XdAgile, private val command: PredefinedCommandType?) : ICommandExecutor {
    private val executor get() = SprintCommandExecutor(agile.defaultSprint!!, command)

    override val field get() = executor.field
    override fun getDebugDescription() = executor.getDebugDescription()
    override fun getPresentation() = executor.getPresentation()
    override fun isTailCommand() = false
    override fun execute(issue: jetbrains.youtrack.core.persistent.issue.XdIssue) = executor.execute(issue)
}
