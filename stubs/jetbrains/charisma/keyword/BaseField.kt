// Stand-in for the host: the base of the query language's fields (the host's and the module's).
package jetbrains.charisma.keyword

import jetbrains.charisma.customfields.plugin.ValueRenderer
import jetbrains.charisma.parser.filter.BaseFieldNode
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.commands.ICommandExecutorFactory
import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.api.context.IContext
import jetbrains.youtrack.api.parser.DateGrouping
import jetbrains.youtrack.api.parser.FieldAlias
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.parser.api.PrefixIterableKey
import kotlinx.dnq.query.XdQuery

/**
 * A field of searches and commands. A value typed after the field's name is looked up in the trees of
 * [getTreeKeys] (and by [parseValues]) and kept if [acceptsFieldValue]. Searching asks [filter], else
 * [matchesIssue], else whether [getValues] has the value.
 */
abstract class BaseField : IField {
    abstract fun getAliases(): Iterable<FieldAlias>
    open fun getOrdinal(): Int = 0
    open fun getTreeKeys(ctx: IContext): Iterable<PrefixIterableKey<*>> = emptyList()
    open fun isMultivalue(): Boolean = false

    /** Values the host reads from the text itself (numbers, dates, entities by name), besides the trees' values. */
    open fun parseValues(name: String): List<IFieldValue<*>> = emptyList()

    /** The issues with [value]; null to have each issue checked by [matchesIssue]. */
    open fun filter(value: IFieldValue<*>, context: IContext, me: XdUser): XdQuery<XdIssue>? = null
    open fun acceptsFieldValue(context: IContext, activity: IContext.Activity, projects: Iterable<XdProject>, value: IFieldValue<*>): Boolean = false
    open fun getValues(issue: XdIssue, me: XdUser, group: DateGrouping?): Iterable<IFieldValue<*>>? = null

    /** Whether the issue has [value]; null to have it decided by [getValues]. */
    open fun matchesIssue(issue: XdIssue, value: IFieldValue<*>?, context: IContext, me: XdUser): Boolean? = null
    open fun matchesCommandType(commandType: PredefinedCommandType?): Boolean = true

    /** `has: Field`. */
    open fun matchesHasField(issue: XdIssue, context: IContext, me: XdUser): Boolean = getValues(issue, me, null)?.any() ?: false
    open fun filterHasField(context: IContext, me: XdUser): XdQuery<XdIssue>? = null

    /** The command `add Field` ([pos]) or `remove Field` when the field makes no executor for it; false if nothing was done. */
    open fun addHasField(issue: XdIssue, pos: Boolean): Boolean = false
    open fun getAddValueCommandExecutorFactory(context: IContext): ICommandExecutorFactory? = null
    open fun getRemoveValueCommandExecutorFactory(context: IContext): ICommandExecutorFactory? = null

    override fun getValueRenderer(): ValueRenderer? = null
    override fun isPrototyped(): Boolean = false
    override fun getCustomFieldPrototype(): Entity? = null
    override fun getUniqueId(): String = getPresentation()
    override fun toString(): String = getPresentation()

    companion object {
        /** The installed field named [name] whose node passes [predicate]. */
        fun findCategoryField(name: String, predicate: (BaseFieldNode) -> Boolean): IField? =
            prefixTrees.fieldNodes().firstOrNull { it.alias.name.equals(name, true) && predicate(it) }?.field

        fun findCategoryFields(predicate: (BaseFieldNode) -> Boolean): Iterable<IField> =
            prefixTrees.fieldNodes().filter(predicate).map { it.field }.distinct()

        /**
         * Installs a field that exists per entity (a board's field), under its node's name; searches and
         * commands find it by that name. Whoever makes such fields installs them when the prefix trees
         * are filled (an [jetbrains.youtrack.api.parser.IPrefixTreeInstaller]) and as the entities change.
         */
        fun installCategoryField(node: BaseFieldNode) = prefixTrees.installNode(node)

        fun uninstallCategoryField(field: IField) = prefixTrees.uninstallNodes(field)
    }
}
