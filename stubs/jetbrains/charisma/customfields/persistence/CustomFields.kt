// Stand-in for the host: custom-field prototypes, their per-project fields, and an issue's field values.
package jetbrains.charisma.customfields.persistence

import jetbrains.charisma.customfields.complex.common.XdFieldBasedCondition
import jetbrains.charisma.customfields.persistence.fields.XdBundle
import jetbrains.charisma.customfields.plugin.XdCustomFieldType
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.Security
import jetbrains.youtrack.core.security.getLoggedInUserOrNull
import jetbrains.youtrack.persistent.isAccessible
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.toXd
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdChild0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

abstract class XdAbstractCustomFieldPrototype(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdAbstractCustomFieldPrototype>("AbstractCustomFieldPrototype", LegacyStoreContainer)

    var name by xdRequiredStringProp()
    /** The name of the field type, as `customFieldTypesManager` gives it. */
    var typeName by xdRequiredStringProp()

    val type: XdCustomFieldType<*> get() = XdCustomFieldType.byName(typeName)

    /** The name of the link or property that holds an issue's values of this field. */
    val id: String get() = xdId
}

/** Defaults of a prototype for the project fields made from it. */
class XdCustomFieldDefaults(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdCustomFieldDefaults>("CustomFieldDefaults", LegacyStoreContainer)

    val prototype: XdCustomFieldPrototype by xdParent(XdCustomFieldPrototype::defaultsEntity)
    var nullValueText by xdStringProp()
    var canBeEmpty by xdBooleanProp()
}

class XdCustomFieldPrototype(entity: Entity) : XdAbstractCustomFieldPrototype(entity) {
    companion object : XdNaturalEntityType<XdCustomFieldPrototype>("CustomFieldPrototype", LegacyStoreContainer) {
        fun findPrototype(name: String): XdCustomFieldPrototype? = query(XdCustomFieldPrototype::name eq name).firstOrNull()
    }

    var aliases by xdStringProp()
    var defaultsEntity by xdChild0_1(XdCustomFieldDefaults::prototype)
    val instances: XdQuery<XdProjectCustomField> get() = XdProjectCustomField.query(XdProjectCustomField::prototype eq this)

    val presentation: String get() = name
    val isMultiValue: Boolean get() = type.isMultiValue

    val defaults: XdCustomFieldDefaults
        get() = defaultsEntity ?: XdCustomFieldDefaults.new {}.also { defaultsEntity = it }

    fun getProjectCustomField(project: XdProject): XdProjectCustomField? =
        instances.asSequence().firstOrNull { it.project == project }

    fun findOrCreateProjectCustomField(project: XdProject): XdProjectCustomField =
        getProjectCustomField(project) ?: type.newProjectField(this, project)

    /** The issue's value, typed: one value, or the list of values of a multi-value field. */
    fun getValue(issue: XdIssue): Any? = getValues(issue).toList().let { if (isMultiValue) it else it.firstOrNull() }

    fun getValues(issue: XdIssue): Iterable<Any?> = type.getValues(issue, this)
    fun getValues(issue: Entity): Iterable<Any?> = getValues(issue.toXd<XdIssue>())

    fun setValue(issue: XdIssue, value: Any?) = type.setValue(issue, this, value)
}

/** A field of a project, made from a prototype. */
open class XdProjectCustomField(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdProjectCustomField>("ProjectCustomField", LegacyStoreContainer)

    var project: XdProject by xdLink1(XdProject, onTargetDelete = OnDeletePolicy.CASCADE)
    var prototype: XdCustomFieldPrototype by xdLink1(XdCustomFieldPrototype, onTargetDelete = OnDeletePolicy.CASCADE)
    var canBeEmpty by xdBooleanProp()
    /** What an empty value is shown as. */
    var nullValueText by xdStringProp()
    /** The field applies only to issues that satisfy the condition. */
    var condition by xdChild0_1(XdFieldBasedCondition::projectField)
    val defaultValues: XdMutableQuery<XdEntity> get() = kotlinx.dnq.query.XdLinkQuery(entity, "defaultValues", XdEntityAny, null, true, false)

    open val bundle: XdBundle<*>? get() = null

    fun isAccessible(operation: Operation, user: XdUser?): Boolean {
        val who = user ?: getLoggedInUserOrNull()?.toXd() ?: XdUser.guest()
        return when (operation) {
            Operation.READ -> project.isAccessible(Operation.READ, who)
            else -> who.hasPermissionInProject(Permission.UPDATE_PROJECT, project)
        }
    }

    fun isAccessibleInIssue(operation: Operation, issue: XdIssue): Boolean = issue.isAccessible(operation)

    fun createValueFromString(value: String): Any? = prototype.type.createValueFromString(this, value)

    fun canSetValueString(value: String): Boolean = createValueFromString(value) != null
}

/** Links to values of any type (defaults of a field are elements or users). */
object XdEntityAny : kotlinx.dnq.XdEntityType<XdEntity>(LegacyStoreContainer) {
    override val entityType = "Entity"
    override fun wrap(entity: Entity): XdEntity = kotlinx.dnq.XdModel.wrap(entity)
}

/** The custom fields of a project. */
val XdProject.fields: XdQuery<XdProjectCustomField> get() = XdProjectCustomField.query(XdProjectCustomField::project eq this)

val XdCustomFieldPrototype.isEstimationField: Boolean
    @JvmName("isEstimationFieldProperty") get() = type.isEstimationType

fun XdCustomFieldPrototype.isEstimationField(): Boolean = type.isEstimationType

fun getProjectCustomField(project: XdProject, prototype: XdCustomFieldPrototype): XdProjectCustomField? = prototype.getProjectCustomField(project)

@JvmName("projectCustomFieldOf")
fun XdProject.getProjectCustomField(prototype: XdCustomFieldPrototype): XdProjectCustomField? = prototype.getProjectCustomField(this)

/** The project fields (of one prototype, if given) that the user may read. */
fun getPermittedProjectCustomFields(user: XdUser, access: Security.CustomFieldsAccess, prototype: XdCustomFieldPrototype? = null): XdQuery<XdProjectCustomField> =
    XdProjectCustomField.all().query(jetbrains.exodus.query.Predicate { e ->
        val field = e.toXd<XdProjectCustomField>()
        (prototype == null || field.prototype == prototype) && field.isAccessible(Operation.READ, user)
    })

fun XdCustomFieldType<*>.getPrototypes(): XdQuery<XdCustomFieldPrototype> =
    XdCustomFieldPrototype.query(XdCustomFieldPrototype::typeName eq typeName)

val XdCustomFieldType<*>.prototypes: XdQuery<XdCustomFieldPrototype>
    @JvmName("prototypesProperty") get() = getPrototypes()

/** Fills the fields whose condition the issue now meets with their defaults. */
fun XdIssue.satisfyConditions() {
    run {
        project.fields.asSequence().filter { it.condition?.isSatisfied(this@satisfyConditions) ?: true }.forEach { field ->
            if (field.prototype.getValues(this@satisfyConditions).none() && field.defaultValues.entityIterable.iterator().hasNext()) {
                val defaults = field.defaultValues.asSequence().toList()
                field.prototype.setValue(this@satisfyConditions, if (field.prototype.isMultiValue) defaults else defaults.first())
            }
        }
    }
}
