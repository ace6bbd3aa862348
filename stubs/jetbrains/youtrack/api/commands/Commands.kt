// Stand-in for the host: commands applied to issues, and the executors that fields and values make for them.
package jetbrains.youtrack.api.commands

import jetbrains.youtrack.api.context.IContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.LocalContext
import jetbrains.youtrack.api.parser.Suggestion
import jetbrains.youtrack.core.persistent.issue.XdIssue
import java.util.Locale

/** One change of a command, executed on each selected issue. */
interface ICommandExecutor {
    fun getDebugDescription(): String
    fun getPresentation(): String
    /** A tail command runs after the others. */
    fun isTailCommand(): Boolean
    fun execute(issue: XdIssue)
    val field: IField?
}

/** Makes the executor of a command part (a value, or `add`/`remove` of a field). */
interface ICommandExecutorFactory {
    fun getName(): String? = null
    fun canCreateExecutor(context: IContext, commandType: PredefinedCommandType?, field: IField?, isSuggest: Boolean): Boolean
    fun isPrimary(): Boolean = false
    fun getSuggestion(context: LocalContext, matching: String, completionStart: Int, completionEnd: Int): Suggestion? = null
    fun create(commandList: ICommandList, commandType: PredefinedCommandType?, field: IField?, ctx: IContext): ICommandExecutor?
}

/** The parsed command whose parts the executors are made for. */
interface ICommandList

@Suppress("EnumEntryName")
enum class PredefinedCommandType {
    add, remove;

    /** The word that starts a command of this type. */
    fun getName(locale: Locale): String = name
}
