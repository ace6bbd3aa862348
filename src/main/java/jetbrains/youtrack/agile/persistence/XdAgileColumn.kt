package jetbrains.youtrack.agile.persistence

import jetbrains.charisma.customfields.complex.common.XdFieldValue
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import jetbrains.charisma.customfields.persistence.fields.XdLocalizableField
import jetbrains.charisma.customfields.persistence.fields.XdState
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.security.Operation
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.xdChild0_1
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdParent

/**
 * A column of a board: the values of the board's column field that it shows.
 */
class XdAgileColumn(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdAgileColumn>("AgileColumn", LegacyStoreContainer)

    var agile: XdAgile by xdParent(XdAgile::columnSettings)
    var ordinal by xdIntProp()
    val fieldValues by xdChildren0_N(XdAgileColumnFieldValue::column)
    var wipLimit by xdChild0_1(XdWipLimit::column)

    /**
     * Resolved when it has values and each of them is a resolved state.
     */
    val isResolved: Boolean get() = fieldValues.isNotEmpty && fieldValues.asSequence().all { it.isResolved }

    /**
     * The presentations of the column's values, in their order.
     */
    val allPresentations: List<String> get() = fieldValues.asSequence().map { it.presentation }.toList()

    /**
     * The elements of the issue's project field that the column's values name.
     */
    fun getValuesForIssueProject(issue: XdIssue): XdQuery<XdField> {
        val bundle = agile.statePrototype?.getProjectCustomField(issue.project)?.bundle as? XdFieldBundle<*>
        val names = fieldValues.asSequence().map { it.name }.toList()
        return names.mapNotNull { bundle?.findElement(it)?.entity }.asQuery(XdField)
    }
}

/**
 * A value of a column: the name of an element of the board's column field.
 */
class XdAgileColumnFieldValue(entity: Entity) : XdFieldValue(entity) {
    companion object : XdNaturalEntityType<XdAgileColumnFieldValue>("AgileColumnFieldValue", LegacyStoreContainer)

    var column: XdAgileColumn by xdParent(XdAgileColumn::fieldValues)

    override val customField: XdCustomFieldPrototype? get() = column.agile.statePrototype

    /**
     * The elements with this name in the field's bundles on the board's projects.
     */
    private val elements: List<XdField>
        get() = customField?.let { prototype ->
            column.agile.getAllFieldBundles(prototype).mapNotNull { (it as? XdFieldBundle<*>)?.findElement(name) }
        }.orEmpty()

    val isResolved: Boolean get() = elements.any { (it as? XdState)?.isResolved == true }

    val presentation: String get() = elements.firstNotNullOfOrNull { (it as? XdLocalizableField)?.presentation } ?: name

    /**
     * Every element the value names may be changed by the current user.
     */
    fun isUpdateAccessible(): Boolean = elements.all { it.isAccessible(Operation.UPDATE) }

    /**
     * A new value of the same column with the same name.
     */
    fun clone(): XdAgileColumnFieldValue = new {
        name = this@XdAgileColumnFieldValue.name
        column = this@XdAgileColumnFieldValue.column
    }
}
