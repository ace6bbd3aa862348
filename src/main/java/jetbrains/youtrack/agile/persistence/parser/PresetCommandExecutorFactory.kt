/*
 * Adapts an already built executor, which may be null, to the factory interface: it can create
 * exactly when an executor was given, and create hands back that same instance on every call. It
 * offers no name and no suggestion and is not primary.
 */
package jetbrains.youtrack.agile.persistence.parser

import jetbrains.youtrack.api.commands.ICommandExecutor
import jetbrains.youtrack.api.commands.ICommandExecutorFactory
import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.api.context.IContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.LocalContext
import jetbrains.youtrack.api.parser.Suggestion

class PresetCommandExecutorFactory(private val executor: ICommandExecutor?) : ICommandExecutorFactory {
    override fun getName(): String? {
        return null
    }

    override fun canCreateExecutor(context: IContext,
                                   commandType: PredefinedCommandType?,
                                   field: IField?, isSuggest: Boolean): Boolean {
        // With a null executor this reports false, so create, which would just return null, is not
        // expected to be reached.
        return executor != null
    }

    override fun isPrimary(): Boolean {
        return false
    }

    override fun getSuggestion(context: LocalContext, matching: String, completionStart: Int, completionEnd: Int): Suggestion? {
        return null
    }

    override fun create(commandList: ICommandList, commandType: PredefinedCommandType?,
                        field: IField?, ctx: IContext): ICommandExecutor? {
        return executor
    }
}
