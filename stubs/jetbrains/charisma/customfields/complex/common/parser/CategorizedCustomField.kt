// Stand-in for the host: a custom field in searches and commands, and its values.
package jetbrains.charisma.customfields.complex.common.parser

import jetbrains.charisma.customfields.complex.common.BundleCustomFieldType
import jetbrains.charisma.customfields.complex.state.getSingleStateFieldType
import jetbrains.charisma.customfields.complex.state.parser.GroupStateFieldValue
import jetbrains.charisma.customfields.complex.state.parser.StateGroupKey
import jetbrains.charisma.customfields.complex.user.XdUserProjectCustomField
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import jetbrains.charisma.customfields.plugin.UserFieldTypeImpl
import jetbrains.charisma.customfields.plugin.ValueRenderer
import jetbrains.charisma.customfields.plugin.categorizedFieldService
import jetbrains.charisma.keyword.BaseField
import jetbrains.charisma.keyword.nameMatches
import jetbrains.charisma.parser.filter.EntityFieldValue
import jetbrains.charisma.parser.filter.NullableFieldValue
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.context.IContext
import jetbrains.youtrack.api.parser.DateGrouping
import jetbrains.youtrack.api.parser.FieldAlias
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.parser.api.IdentityPrefixCollectionKey
import jetbrains.youtrack.parser.api.PrefixIterableKey
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.asSequence

/** The field of a custom-field prototype; an issue's values are kept under the prototype's id. Values are found by name, ignoring case. */
open class CategorizedCustomField(val prototype: XdCustomFieldPrototype) : BaseField() {
    override fun getPresentation(): String = prototype.name
    override fun getAliases() = (listOf(prototype.name) + prototype.aliases.orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() })
        .map { FieldAlias(0, it, FieldAlias.ALL) }

    override fun getValueRenderer(): ValueRenderer = prototype.type.getValueRenderer(null)
    override fun isPrototyped() = true
    override fun getCustomFieldPrototype(): Entity = prototype.entity
    override fun getUniqueId() = prototype.xdId

    private val isStateField get() = prototype.type == getSingleStateFieldType()

    override fun getTreeKeys(ctx: IContext): Iterable<PrefixIterableKey<*>> =
        if (isStateField) listOf(CustomFieldValuesKey, StateGroupKey) else listOf(CustomFieldValuesKey)

    /** The empty value (the field's empty text), and plain values (numbers, periods...) read by the field's type. */
    override fun parseValues(name: String): List<IFieldValue<*>> {
        val empty = (prototype.instances.asSequence().map { it.nullValueText } + prototype.defaultsEntity?.nullValueText)
            .firstOrNull { nameMatches(it, name) }?.let { EmptyFieldValue(prototype, it) }
        val plain = if (prototype.type is BundleCustomFieldType || prototype.type is UserFieldTypeImpl) null
        else prototype.instances.asSequence().firstOrNull()?.createValueFromString(name)?.let { PlainFieldValue(prototype, it, name) }
        return listOfNotNull(empty, plain)
    }

    override fun acceptsFieldValue(context: IContext, activity: IContext.Activity, projects: Iterable<XdProject>, value: IFieldValue<*>) = when (value) {
        is CustomFieldValue -> value.prototype == prototype && (projects.none() || projects.any { prototype.getProjectCustomField(it) != null })
        is EmptyFieldValue -> value.prototype == prototype
        is PlainFieldValue -> value.prototype == prototype
        is GroupStateFieldValue -> isStateField && activity == IContext.Activity.SEARCH
        else -> false
    }

    override fun getValues(issue: XdIssue, me: XdUser, group: DateGrouping?): Iterable<IFieldValue<*>> = prototype.getValues(issue).filterNotNull().map {
        if (it is XdEntity) CustomFieldValue(prototype, it, prototype.type.render(it, jetbrains.youtrack.api.customfields.DetalizationLevel.PRIMITIVE))
        else PlainFieldValue(prototype, it, it.toString())
    }

    override fun matchesIssue(issue: XdIssue, value: IFieldValue<*>?, context: IContext, me: XdUser): Boolean? = when (value) {
        is GroupStateFieldValue -> prototype.getProjectCustomField(issue.project) != null && issue.isResolved == value.fieldValue
        is EmptyFieldValue -> prototype.getProjectCustomField(issue.project) != null && prototype.getValues(issue).none()
        is CustomFieldValue, is PlainFieldValue -> prototype.getValues(issue).contains((value as EntityFieldValue<*>).fieldValue)
        else -> null
    }

    override fun equals(other: Any?) = other is CategorizedCustomField && other.javaClass == javaClass && other.prototype == prototype
    override fun hashCode() = prototype.hashCode()
}

/** A value of a bundle (or a user) of the field of [prototype]. */
class CustomFieldValue(val prototype: XdCustomFieldPrototype, element: XdEntity, name: String) : EntityFieldValue<XdEntity>(element, name, prototype.name, 0) {
    override fun getAloneField(): IField? = categorizedFieldService.findCategorizedField(prototype)
    override fun equals(other: Any?) = other is CustomFieldValue && other.prototype == prototype && other.fieldValue == fieldValue
    override fun hashCode() = fieldValue.hashCode()
}

/** A plain value (a string, a number, a period in minutes) of the field of [prototype]. */
class PlainFieldValue(val prototype: XdCustomFieldPrototype, value: Any, name: String) : EntityFieldValue<Any>(value, name, prototype.name, 0) {
    override fun equals(other: Any?) = other is PlainFieldValue && other.prototype == prototype && other.fieldValue == fieldValue
    override fun hashCode() = fieldValue.hashCode()
}

/** No value: the field's empty text. */
class EmptyFieldValue(val prototype: XdCustomFieldPrototype, name: String) : NullableFieldValue<Any>(null, name, prototype.name, 0, true) {
    override fun equals(other: Any?) = other is EmptyFieldValue && other.prototype == prototype
    override fun hashCode() = prototype.hashCode()
}

/** The values of every bundle and user field, by name (a user by login). */
object CustomFieldValuesKey : IdentityPrefixCollectionKey<CustomFieldValue>

internal fun customFieldValues(name: String): Sequence<Any> = XdCustomFieldPrototype.all().asSequence().flatMap { prototype ->
    prototype.instances.asSequence().flatMap { projectField ->
        when (val bundle = projectField.bundle) {
            is XdFieldBundle<*> -> bundle.children.asSequence().filter { nameMatches(it.name, name) }.map { CustomFieldValue(prototype, it, it.name) }
            else -> (projectField as? XdUserProjectCustomField)?.bundle?.users?.asSequence().orEmpty()
                .filter { nameMatches(it.login, name) }.map { CustomFieldValue(prototype, it, it.login) }
        }
    }
}
