// Stand-in for the host: custom-field types, how an issue keeps its values of each, and how they render.
package jetbrains.charisma.customfields.plugin

import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.complex.user.XdUserProjectCustomField
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import jetbrains.charisma.customfields.persistence.fields.XdLocalizableField
import jetbrains.charisma.customfields.persistence.fields.XdState
import jetbrains.charisma.customfields.persistence.fields.XdUsersBundle
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.customfields.DetalizationLevel
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.toXd

fun interface ValueRenderer {
    fun render(value: Any?, level: DetalizationLevel): String
}

/** A custom-field type; an issue keeps its values under the prototype's id. */
abstract class XdCustomFieldType<T>(val typeName: String, val isMultiValue: Boolean) : CustomFieldType<Any?, Any?> {
    open val isBundleType: Boolean get() = false
    open val isEstimationType: Boolean get() = false

    /** The issue's value: an entity, a list of entities (multi-value), or a plain value. */
    abstract override fun getValue(issue: Entity, prototype: Entity): Any?

    abstract fun setValue(issue: XdIssue, prototype: XdCustomFieldPrototype, value: Any?)

    /** The issue's values, typed entities wrapped. */
    fun getValues(issue: XdIssue, prototype: XdCustomFieldPrototype): Iterable<Any?> {
        val value = getValue(issue.entity, prototype.entity)
        val values = if (value is Iterable<*>) value.toList() else listOfNotNull(value)
        return values.map { if (it is Entity) it.toXd<XdEntity>() else it }
    }

    abstract fun fromString(projectField: XdProjectCustomField, value: String): Any?

    fun createValueFromString(projectField: XdProjectCustomField, value: String): Any? = fromString(projectField, value)

    fun getValueRenderer(locale: String?): ValueRenderer = ValueRenderer { value, level -> render(value, level) }

    open fun render(value: Any?, level: DetalizationLevel): String = when (value) {
        null -> ""
        is Entity -> render(value.toXd<XdEntity>(), level)
        is XdLocalizableField -> if (level == DetalizationLevel.FULL) value.presentation else value.name
        is XdField -> value.name
        is XdUser -> if (level == DetalizationLevel.FULL) value.visibleName else value.login
        is Iterable<*> -> value.joinToString(", ") { render(it, level) }
        else -> value.toString()
    }

    fun findOrCreatePrototype(name: String): XdCustomFieldPrototype =
        XdCustomFieldPrototype.findPrototype(name) ?: XdCustomFieldPrototype.new {
            this.name = name
            this.typeName = this@XdCustomFieldType.typeName
        }

    open fun newProjectField(prototype: XdCustomFieldPrototype, project: XdProject): XdProjectCustomField =
        XdProjectCustomField.new {
            this.prototype = prototype
            this.project = project
            canBeEmpty = prototype.defaults.canBeEmpty || prototype.defaultsEntity == null
            nullValueText = prototype.defaults.nullValueText
        }

    override fun toString() = typeName

    companion object {

        private val all by lazy {
            listOf(
                jetbrains.charisma.customfields.simple.common.stringFieldType, jetbrains.charisma.customfields.simple.common.integerFieldType,
                jetbrains.charisma.customfields.simple.common.floatFieldType, jetbrains.charisma.customfields.simple.common.periodFieldType,
                jetbrains.charisma.customfields.simple.common.dateFieldType, jetbrains.charisma.customfields.simple.common.dateTimeFieldType,
                jetbrains.charisma.customfields.complex.SingleEnumFieldType, jetbrains.charisma.customfields.complex.MultiEnumFieldType,
                jetbrains.charisma.customfields.complex.SingleStateFieldType, jetbrains.charisma.customfields.complex.SingleVersionFieldType,
                jetbrains.charisma.customfields.complex.MultiVersionFieldType, jetbrains.charisma.customfields.complex.SingleOwnedFieldType,
                jetbrains.charisma.customfields.complex.SingleBuildFieldType, jetbrains.charisma.customfields.complex.SingleUserFieldType,
                jetbrains.charisma.customfields.complex.MultiUserFieldType
            )
        }

        fun byName(name: String): XdCustomFieldType<*> =
            all.firstOrNull { it.typeName == name } ?: throw IllegalArgumentException("Unknown field type $name")
    }
}

/** A type whose values are plain values kept as an issue property. */
open class SimpleFieldType<T : Comparable<T>>(typeName: String, private val parse: (String) -> T?) : XdCustomFieldType<T>(typeName, false) {
    override fun getValue(issue: Entity, prototype: Entity): Any? = issue.getProperty(prototype.toIdString())

    override fun setValue(issue: XdIssue, prototype: XdCustomFieldPrototype, value: Any?) {
        if (value == null) issue.entity.deleteProperty(prototype.id) else issue.entity.setProperty(prototype.id, value as Comparable<*>)
    }

    override fun fromString(projectField: XdProjectCustomField, value: String): Any? = parse(value)
}

/** A type whose values are entities linked from the issue: bundle elements or users. */
abstract class LinkFieldType(typeName: String, isMultiValue: Boolean) : XdCustomFieldType<XdEntity>(typeName, isMultiValue) {
    override fun getValue(issue: Entity, prototype: Entity): Any? {
        val values = issue.getLinks(prototype.toIdString()).toList()
        return if (isMultiValue) values else values.firstOrNull()
    }

    override fun setValue(issue: XdIssue, prototype: XdCustomFieldPrototype, value: Any?) {
        val values = when (value) {
            null -> emptyList()
            is Iterable<*> -> value.filterNotNull()
            else -> listOf(value)
        }.map { if (it is XdEntity) it.entity else it as Entity }
        issue.entity.deleteLinks(prototype.id)
        values.forEach { issue.entity.addLink(prototype.id, it) }
        if (values.any { it.type == XdState.entityType }) {
            val resolved = values.any { it.toXd<XdState>().isResolved }
            if (resolved != issue.isResolved) issue.resolved = if (resolved) System.currentTimeMillis() else null
        }
    }
}

open class BundleFieldType(typeName: String, isMultiValue: Boolean) : LinkFieldType(typeName, isMultiValue),
    jetbrains.charisma.customfields.complex.common.BundleCustomFieldType {
    override val isBundleType get() = true

    override fun fromString(projectField: XdProjectCustomField, value: String): Any? =
        (projectField.bundle as? XdFieldBundle<*>)?.findElement(value)

    override fun newProjectField(prototype: XdCustomFieldPrototype, project: XdProject): XdProjectCustomField =
        XdBundleProjectCustomField.new(prototype, project)
}

open class UserFieldTypeImpl(typeName: String, isMultiValue: Boolean) : LinkFieldType(typeName, isMultiValue),
    jetbrains.charisma.customfields.complex.user.UserFieldType {
    override val isBundleType get() = true

    override fun fromString(projectField: XdProjectCustomField, value: String): Any? =
        (projectField.bundle as? XdUsersBundle)?.findElement(value) ?: XdUser.query(XdUser::login eq value).firstOrNull()

    override fun newProjectField(prototype: XdCustomFieldPrototype, project: XdProject): XdProjectCustomField =
        XdUserProjectCustomField.new {
            this.prototype = prototype
            this.project = project
            canBeEmpty = true
            nullValueText = prototype.defaults.nullValueText
        }
}

object CustomFieldTypesManager {
    fun getTypeName(type: XdCustomFieldType<*>): String = type.typeName
}

val customFieldTypesManager = CustomFieldTypesManager

object CustomFieldsSecurity {
    /** The project fields (of the prototype, if given) that the user may read, as entities. */
    fun getPermittedProjectCustomFields(user: Entity, access: jetbrains.youtrack.core.security.Security.CustomFieldsAccess, prototype: Entity?): Iterable<Entity> =
        jetbrains.charisma.customfields.persistence.getPermittedProjectCustomFields(user.toXd(), access, prototype?.toXd())
            .asSequence().map { it.entity }.toList()
}

val customFieldsSecurity = CustomFieldsSecurity

/** Whether the issue's value of the field changed in the current transaction. */
fun hasChanges(issue: Entity, prototype: XdCustomFieldPrototype): Boolean =
    (issue as jetbrains.exodus.database.TransientEntity).hasChanges(prototype.id)

fun hasChanges(issue: XdIssue, prototype: XdCustomFieldPrototype): Boolean = hasChanges(issue.entity, prototype)
