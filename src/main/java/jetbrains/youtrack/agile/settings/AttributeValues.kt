package jetbrains.youtrack.agile.settings

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.charisma.customfields.complex.state.StateBundleElement
import jetbrains.charisma.main.entityDelegate
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.swimlane.XdAttributeBasedSwimlaneSettings
import jetbrains.youtrack.agile.persistence.swimlane.XdAttributeValue
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.rest.RestPublic
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.security.Operation
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.filter

/**
 * A value of a board's field, named as the field's values are named.
 */
interface AttributeValue {
    val name: String?
    val field: IField
    val agileEntity: XdAgile

    /**
     * The value as the field shows it; the name itself when the field can't render it.
     */
    val presentation: String?
        get() = name?.let { agileEntity.getValuePresentation(this.field, it) }
}

/**
 * A value of an attribute-based swimlane: the row of the issues with that value.
 */
interface SwimlaneAttributeValue {
    val id: String
    val name: String?
    val entityLocalId: Long
    val agileEntity: XdAgile
    val swimlaneSettings: XdAttributeBasedSwimlaneSettings

    fun filterIssues(issues: XdQuery<XdIssue>): XdQuery<XdIssue>

    fun matchesProject(project: XdProject): Boolean
}

/**
 * A stored value of attribute-based swimlane settings.
 */
@RestPublic
open class SwimlaneEntityAttributeValue : DatabaseAttributeValue(), SwimlaneAttributeValue {
    override val xdEntity: XdAttributeValue by entityDelegate()

    override var name: String? by string()

    /**
     * True when the field's value of this name is a resolved state.
     */
    override val isResolved: Boolean by readOnlyDelegate {
        name?.let { (agileEntity.getFieldValueByName(field, it) as? StateBundleElement)?.isResolved } ?: false
    }

    override val field: IField get() = swimlaneSettings.filterField

    @get:JsonIgnore
    override val swimlaneSettings: XdAttributeBasedSwimlaneSettings get() = xdEntity.parent

    @get:JsonIgnore
    override val agileEntity: XdAgile get() = swimlaneSettings.parent

    override fun canAccess(): Boolean = agileEntity.isAccessible(Operation.READ)

    /**
     * A settings field that is no custom field is the predefined project field, whose values are
     * the issues' projects.
     */
    override fun filterIssues(issues: XdQuery<XdIssue>): XdQuery<XdIssue> {
        val prototype = swimlaneSettings.field
        return issues.filter { issue -> xdEntity.matches(if (prototype != null) prototype.getValue(issue) else issue.project) }
    }

    override fun matchesProject(project: XdProject): Boolean {
        val prototype = swimlaneSettings.field
        return prototype == null || prototype.getProjectCustomField(project) != null
    }

    /**
     * A swimlane is the row of one value: only its name changes; the field's own values stay as
     * they are.
     */
    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        apply(that, SwimlaneEntityAttributeValue::name)
    }
}

/**
 * A value the column field offers for a board's columns.
 */
@RestPublic
open class AvailableAttributeValue(override val name: String? = null,
                                   @get:JsonIgnore val agile: Agile? = null,
                                   private val categorizedField: IField? = null) : DelegateProvider<AvailableAttributeValue>(), AttributeValue {
    @get:JsonIgnore
    override val field: IField get() = categorizedField!!

    @get:JsonIgnore
    override val agileEntity: XdAgile get() = agile!!.xdEntity
}
