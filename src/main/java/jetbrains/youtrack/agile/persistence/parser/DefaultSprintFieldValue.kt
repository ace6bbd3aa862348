/*
 * Supplies a filter value that, on a board sprint field, yields an executor for the board's
 * default sprint. Its name comes from the caller, while its description is always the
 * default-sprint message in the server locale, whatever the caller's locale.
 */
package jetbrains.youtrack.agile.persistence.parser

import jetbrains.charisma.parser.filter.NullableFieldValue
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.api.commands.ICommandExecutor
import jetbrains.youtrack.api.commands.ICommandExecutorFactory
import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.api.context.IContext
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.core.security.Operation

open class DefaultSprintFieldValue(valueName: String, shouldSuggest: Boolean) : NullableFieldValue<XdAgile>(null, valueName,
        localizer.localizedMsgInServerLocale("DefaultSprintFieldValue.Default_sprint"), 0, shouldSuggest), ICommandExecutorFactory {

    override fun canCreateExecutor(context: IContext,
                                   commandType: PredefinedCommandType?,
                                   field: IField?, isSuggest: Boolean): Boolean {
        // Only a BoardSprintField whose board is readable and has a default sprint qualifies;
        // other fields, null included, give false, and create relies on this through its unchecked
        // cast.
        return when (field) {
            is BoardSprintField -> with(field.agile) {
                isAccessible(Operation.READ) && defaultSprint != null
            }
            else -> false
        }

    }

    override fun create(commandList: ICommandList, commandType: PredefinedCommandType?,
                        field: IField?, ctx: IContext): ICommandExecutor? {
        // The board itself is handed to the executor rather than a sprint resolved here.
        return DefaultSprintCommandExecutor((field as BoardSprintField).agile, commandType)
    }

    override fun matchesContext(context: IContext): Boolean {
        // Reports no match for every context it is given.
        return false
    }

}
