// Stand-in for the host: field nodes (a field under one of its names), field values, and finding a value in a tree.
package jetbrains.charisma.parser.filter

import jetbrains.charisma.keyword.PrefixTrees
import jetbrains.youtrack.api.context.IContext
import jetbrains.youtrack.api.parser.FieldAlias
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.api.parser.IPrefixTreeInstaller
import jetbrains.youtrack.api.parser.Suggestion
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.parser.api.PrefixIterableKey

/** A field as found by one of its names; it decides whether the field may be read or written where it is used. */
open class BaseFieldNode(open val field: IField, val alias: FieldAlias, val matchingStart: Int) {
    open fun getSuggestionDescription(): String = field.presentation

    open fun getSuggestion(matching: String?, completionStart: Int, completionEnd: Int, description: String?): Suggestion? =
        if (matching == null || alias.name.startsWith(matching, true)) {
            Suggestion(alias.name, description ?: getSuggestionDescription(), completionStart, completionEnd)
        } else null

    /** [contextProjects]: the projects searched in; null or empty for all. */
    open fun isReadAccessibleInProjects(contextProjects: Iterable<XdProject>?): Boolean = true

    open fun isWriteAccessibleInProjects(context: IContext): Boolean = true
}

/** A node whose field may be searched by. */
interface ReadableFieldNode

/** A node whose field a command may change. */
interface WriteableFieldNode

/** A value of a field, found by [name]; [fieldValue] is what it stands for (an entity, a number, a flag). */
abstract class BaseFieldValue<T>(override val name: String, val description: String, val matchingStart: Int, private val suggest: Boolean) : IFieldValue<T> {
    abstract val fieldValue: T?

    open fun shouldSuggest(): Boolean = suggest

    /** The field the value belongs to when it is typed alone; null if it cannot be. */
    open fun getAloneField(): IField? = null

    /** False for values that are never chosen when typed alone or in a command. */
    open fun matchesContext(context: IContext): Boolean = true

    override fun toString() = name
}

open class NullableFieldValue<T>(override val fieldValue: T?, name: String, description: String, matchingStart: Int, shouldSuggest: Boolean) :
    BaseFieldValue<T>(name, description, matchingStart, shouldSuggest)

open class EntityFieldValue<T>(override val fieldValue: T, name: String, description: String, matchingStart: Int) :
    BaseFieldValue<T>(name, description, matchingStart, true)

/** Fills the tree [treeKey] with the values of entities of type [E] (with [PrefixTrees.put]). */
abstract class PrefixTreeInstaller<E, V : Any>(val treeKey: PrefixIterableKey<*>) : IPrefixTreeInstaller

/** The value of class [valueClass] named [name] in the tree [key] that stands for [value]. */
fun <V> PrefixTrees.findKeyWord(valueClass: Class<V>, name: String, key: PrefixIterableKey<*>, value: Any): IFieldValue<*>? =
    find(listOf(key), name).firstOrNull { valueClass.isInstance(it) && (it as? BaseFieldValue<*>)?.fieldValue == value } as IFieldValue<*>?
