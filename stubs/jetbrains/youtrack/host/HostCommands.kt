// Stand-in for the host: applying a command (`State Fixed`, `Board X Sprint 1`, `add Board X`) to issues.
package jetbrains.youtrack.host

import jetbrains.charisma.customfields.complex.common.parser.CategorizedCustomField
import jetbrains.charisma.customfields.complex.common.parser.CustomFieldValue
import jetbrains.charisma.customfields.complex.common.parser.EmptyFieldValue
import jetbrains.charisma.customfields.complex.common.parser.PlainFieldValue
import jetbrains.charisma.keyword.BaseField
import jetbrains.charisma.parser.FieldRef
import jetbrains.charisma.parser.ParseError
import jetbrains.charisma.parser.Resolver
import jetbrains.charisma.parser.Token
import jetbrains.charisma.parser.filter.BaseFieldValue
import jetbrains.charisma.parser.filter.WriteableFieldNode
import jetbrains.charisma.parser.longest
import jetbrains.charisma.parser.tokenize
import jetbrains.charisma.parser.words
import jetbrains.mps.webr.runtime.templateComponent.LogicException
import jetbrains.youtrack.api.commands.ICommandExecutor
import jetbrains.youtrack.api.commands.ICommandExecutorFactory
import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.api.context.IContext
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.parser.AliasFlag
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.context.Context
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.security.issueSecurityService

object HostCommands {
    /**
     * Applies [command] to [issues] as [user]: reads its parts (`[add|remove] Field [value]`, or a value alone),
     * gets an executor for each from the value or the field, checks them all, then runs them on every issue in
     * the current transaction. Throws [LogicException] with every problem found; returns what was done.
     */
    fun apply(user: XdUser, issues: List<XdIssue>, command: String): List<String> = asUser(user) {
        transactional {
            val context = Context(issues)
            val problems = ArrayList<String>()
            issues.filter { !issueSecurityService.isAccessibleNonDraft(it, Operation.UPDATE, user, it.project) }
                .forEach { problems += "${it.idReadable} can't be updated by ${user.login}" }
            val parts = CommandReader(command, Resolver(context, emptyList(), IContext.Activity.COMMAND, user), problems).read()
            val list = object : ICommandList {}
            val executors = parts.mapNotNull { it.executor(list, context, problems) }
            executors.filterIsInstance<SetValueExecutor>().forEach { executor -> issues.forEach { executor.check(it)?.let { problems += it } } }
            if (parts.isEmpty() && problems.isEmpty()) problems += "Empty command"
            if (problems.isNotEmpty()) throw LogicException(problems.distinct().joinToString("\n"))
            val ordered = executors.sortedBy { it.isTailCommand() }
            issues.forEach { issue -> ordered.forEach { it.execute(issue) } }
            ordered.map { it.getPresentation() }
        }
    }
}

/** One part of a command: [value] of [field] set, added or removed, or the field itself added or removed. */
private class CommandPart(val type: PredefinedCommandType?, val ref: FieldRef, val value: BaseFieldValue<*>?, val text: String) {
    fun executor(list: ICommandList, context: IContext, problems: MutableList<String>): ICommandExecutor? {
        val field = ref.field
        if (!field.matchesCommandType(type) || ref.node !is WriteableFieldNode || !ref.node.isWriteAccessibleInProjects(context)) {
            problems += "$text can't be applied to the selected issues"
            return null
        }
        val factory: ICommandExecutorFactory? = when {
            value is ICommandExecutorFactory -> value
            value != null -> return if (field is CategorizedCustomField) SetValueExecutor(field, value, type) else null.also { problems += "$text can't be applied" }
            type == PredefinedCommandType.add -> field.getAddValueCommandExecutorFactory(context)
            type == PredefinedCommandType.remove -> field.getRemoveValueCommandExecutorFactory(context)
            else -> null.also { problems += "A value of ${field.presentation} expected" }
        }
        val executor = when {
            factory != null -> factory.takeIf { it.canCreateExecutor(context, type, field, false) }?.create(list, type, field, context)
            type != null -> HasFieldExecutor(field, type)
            else -> null
        }
        if (executor == null) problems += "$text can't be applied to the selected issues"
        return executor
    }
}

/** Reads `[add|remove] Field [value]` parts, and values alone, with the longest names that are known. */
private class CommandReader(private val command: String, private val resolver: Resolver, private val problems: MutableList<String>) {
    private val errors = ArrayList<ParseError>()
    private val tokens = tokenize(command, errors).filter { it.isWord || it.kind == Token.Kind.AND || it.kind == Token.Kind.OR }
    private var pos = 0

    private fun words(from: Int, to: Int) = tokens.words(from, to)
    private fun <T> longest(find: (String) -> T?) = tokens.longest(pos, tokens.size, find)

    fun read(): List<CommandPart> {
        problems += errors.map { it.message }
        val parts = ArrayList<CommandPart>()
        while (pos < tokens.size) {
            val start = pos
            val type = PredefinedCommandType.values().firstOrNull { it.getName(localizer.serverLocale).equals(tokens[pos].text, true) }
            if (type != null) pos++
            val field = longest { resolver.field(it, AliasFlag.COMMAND) }
            if (field != null) {
                pos = field.first
                val value = longest { resolver.values(field.second.field, it) }
                value?.let { pos = it.first }
                parts += CommandPart(type, field.second, value?.second?.first(), words(start, pos))
                continue
            }
            val alone = longest { resolver.aloneValues(it) }
            if (alone == null) {
                problems += "Unknown command ${words(start, minOf(pos + 1, tokens.size))}"
                pos = maxOf(pos, start + 1)
                continue
            }
            pos = alone.first
            val (aloneField, value) = alone.second.first()
            parts += CommandPart(type, resolver.ref(aloneField, aloneField.getAliases().first()), value, words(start, pos))
        }
        return parts
    }
}

/** `add Field` / `remove Field` for a field that makes no executor of its own. */
private class HasFieldExecutor(override val field: BaseField, private val type: PredefinedCommandType) : ICommandExecutor {
    override fun getDebugDescription() = "$type $field"
    override fun getPresentation() = "$type ${field.presentation}"
    override fun isTailCommand() = false
    override fun execute(issue: XdIssue) {
        if (!field.addHasField(issue, type == PredefinedCommandType.add)) throw LogicException("Can't $type ${field.presentation} for ${issue.idReadable}")
    }
}

/** Sets a custom field's value (adds it to a multi-value field; `remove` removes it); the value is found by name in the issue's project. */
private class SetValueExecutor(override val field: CategorizedCustomField, private val value: BaseFieldValue<*>, private val type: PredefinedCommandType?) : ICommandExecutor {
    override fun getDebugDescription() = "${type ?: "set"} ${field.presentation} ${value.name}"
    override fun getPresentation() = getDebugDescription()
    override fun isTailCommand() = false

    /** The value as the issue's project has it; null for the empty value. */
    private fun resolve(issue: XdIssue): Result<Any?> {
        val projectField = field.prototype.getProjectCustomField(issue.project)
            ?: return Result.failure(LogicException("${field.presentation} is not a field of ${issue.project.shortName}"))
        return when (value) {
            is EmptyFieldValue -> Result.success(null)
            is PlainFieldValue -> Result.success(value.fieldValue)
            is CustomFieldValue -> projectField.createValueFromString(value.name)?.let { Result.success(it) }
                ?: Result.failure(LogicException("${value.name} is not a value of ${field.presentation} in ${issue.project.shortName}"))
            else -> Result.failure(LogicException("${value.name} can't be set"))
        }
    }

    fun check(issue: XdIssue): String? = resolve(issue).exceptionOrNull()?.message

    override fun execute(issue: XdIssue) {
        val newValue = resolve(issue).getOrThrow()
        val prototype = field.prototype
        val current = prototype.getValues(issue).filterNotNull()
        when {
            prototype.isMultiValue -> prototype.setValue(issue, when {
                type == PredefinedCommandType.remove -> current - setOfNotNull(newValue)
                newValue == null -> emptyList()
                else -> (current + newValue).distinct()
            })
            type == PredefinedCommandType.remove -> if (newValue in current) prototype.setValue(issue, null)
            else -> prototype.setValue(issue, newValue)
        }
    }
}
