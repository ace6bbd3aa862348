// Stand-in for the host: bundle-typed fields, field conditions, values named by string, and conversion checks.
package jetbrains.charisma.customfields.complex.common

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.fields.XdBuildBundle
import jetbrains.charisma.customfields.persistence.fields.XdEnumFieldsBundle
import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import jetbrains.charisma.customfields.persistence.fields.XdOwnedFieldBundle
import jetbrains.charisma.customfields.persistence.fields.XdStatesBundle
import jetbrains.charisma.customfields.persistence.fields.XdVersionBundle
import jetbrains.charisma.customfields.plugin.XdCustomFieldType
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.LinksEqualDecorator
import jetbrains.exodus.query.NodeBase
import jetbrains.exodus.query.PropertyEqual
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredStringProp

/** A type whose values come from a bundle. */
interface BundleCustomFieldType

/** A bundle type with one value per issue. */
interface SingleBundleFieldType : BundleCustomFieldType

class XdBundleProjectCustomField(entity: Entity) : XdProjectCustomField(entity) {
    companion object : XdNaturalEntityType<XdBundleProjectCustomField>("BundleProjectCustomField", LegacyStoreContainer) {
        /** A field of the project with the bundle of the prototype's other project fields, else a new, empty one of its kind. */
        fun new(prototype: XdCustomFieldPrototype, project: XdProject): XdBundleProjectCustomField = new {
            this.prototype = prototype
            this.project = project
            canBeEmpty = true
            nullValueText = prototype.defaults.nullValueText
            val name = "${prototype.name} ${project.shortName}"
            bundle = prototype.instances.asSequence().firstOrNull { it != this }?.bundle as XdFieldBundle<*>? ?: when {
                prototype.typeName.startsWith("state") -> XdStatesBundle.new { this.name = name }
                prototype.typeName.startsWith("version") -> XdVersionBundle.new { this.name = name }
                prototype.typeName.startsWith("ownedField") -> XdOwnedFieldBundle.new { this.name = name }
                prototype.typeName.startsWith("build") -> XdBuildBundle.new { this.name = name }
                else -> XdEnumFieldsBundle.new { this.name = name }
            }
        }
    }

    override var bundle: XdFieldBundle<*>
        get() = entity.getLink("bundle")!!.toXd()
        set(value) {
            entity.setLink("bundle", value.entity)
        }
}

/** The field applies only when the issue's value of [field] is one of [values]. */
class XdFieldBasedCondition(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdFieldBasedCondition>("FieldBasedCondition", LegacyStoreContainer)

    val projectField: XdProjectCustomField by xdParent(XdProjectCustomField::condition)
    var field: XdProjectCustomField by xdLink1(XdProjectCustomField, onTargetDelete = OnDeletePolicy.CASCADE)
    val values: XdMutableQuery<XdField> by xdLink0_N(XdField, onTargetDelete = OnDeletePolicy.CLEAR)

    fun isSatisfied(issue: XdIssue): Boolean {
        val current = field.prototype.getValues(issue)
        return values.asSequence().any { it in current }
    }
}

/** A stored value name of some field; it matches the issues whose value has that name. */
abstract class XdFieldValue(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdFieldValue>("FieldValue", LegacyStoreContainer)

    var name by xdRequiredStringProp()

    /** The field whose values this one names. */
    abstract val customField: XdCustomFieldPrototype?
}

val XdFieldValue.issueFilteringNode: NodeBase
    get() = LinksEqualDecorator(customField?.id ?: "", PropertyEqual("name", name), XdField.entityType)

/** The values named [name] in the bundles of the field in the projects. */
fun getFields(prototype: XdCustomFieldPrototype, projects: XdQuery<XdProject>, name: String): XdQuery<XdField> =
    projects.asSequence().mapNotNull { (prototype.getProjectCustomField(it)?.bundle as? XdFieldBundle<*>)?.findElement(name) }
        .distinct().map { it.entity }.toList().asQuery(XdField)

@JvmName("getFieldsOf")
fun XdCustomFieldPrototype.getFields(projects: XdQuery<XdProject>, name: String): XdQuery<XdField> = getFields(this, projects, name)

/** An element of a bundle, untyped. */
class BundleElement private constructor(private val element: Entity) {
    /** Removes the element from its bundle, and so from the issues that have it. */
    fun doRemoveBundleElement() {
        element.toXd<XdField>().delete()
    }

    companion object {
        fun wrap(element: Entity) = BundleElement(element)
    }
}

object ConverterCheckers {
    /** Asked before a field's type changes; throws to refuse the conversion. */
    interface AssertChecker {
        fun assertCanConvert(prototype: XdCustomFieldPrototype, toType: XdCustomFieldType<*>)
    }
}
