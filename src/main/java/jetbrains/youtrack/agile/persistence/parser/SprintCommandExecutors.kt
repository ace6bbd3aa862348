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
 * Adds the issue to (or removes it from) the board's default sprint.
 */
class DefaultSprintCommandExecutor(agile: XdAgile, command: PredefinedCommandType?) : ICommandExecutor by SprintCommandExecutor(agile.defaultSprint!!, command)
