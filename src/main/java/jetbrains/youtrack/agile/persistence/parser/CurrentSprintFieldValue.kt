/*
 * Supplies a filter value that, on a board sprint field, yields a command executor aimed at that
 * board's current sprint. canCreateExecutor checks the board first, and create then reads the
 * current sprint again and wraps it in a CurrentSprintCommandExecutor.
 */
package jetbrains.youtrack.agile.persistence.parser

import jetbrains.charisma.parser.filter.NullableFieldValue
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.api.commands.ICommandExecutor
import jetbrains.youtrack.api.commands.ICommandExecutorFactory
import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.api.context.IContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.core.security.Operation

open class CurrentSprintFieldValue(optionName: String, optionDescription: String, shouldSuggest: Boolean) : NullableFieldValue<XdAgile>(null, optionName, optionDescription, 0, shouldSuggest), ICommandExecutorFactory {
    override fun canCreateExecutor(context: IContext, commandType: PredefinedCommandType?, field: IField?, isSuggest: Boolean): Boolean {
        // Only a BoardSprintField is handled; any other field, null included, gives false, and
        // create casts without checking, so it expects this check to have passed.
        return when (field) {
            is BoardSprintField -> with(field.agile) {
                // All three must hold: the board is readable, sprints are not disabled on it, and
                // it has a current sprint.
                isAccessible(Operation.READ) && !disableSprints && sprintLogic.currentSprint != null
            }
            else -> false
        }
    }

    override fun create(commandList: ICommandList, commandType: PredefinedCommandType?, field: IField?, ctx: IContext): ICommandExecutor? {
        // If the current sprint has become null since the check, no executor is returned.
        return (field as BoardSprintField).agile.sprintLogic.currentSprint?.let { CurrentSprintCommandExecutor(it, commandType) }
    }
}
