/*
 * Adapts a date-based swimlane value to the SwimlaneAttributeValue contract by forwarding id,
 * name, settings and issue filtering to the wrapped DateAttributeValue. The board is reached
 * through the parent of the swimlane settings. Forwarding members use value!!, so they need a
 * non-null value.
 */
package jetbrains.youtrack.agile.settings

import com.fasterxml.jackson.annotation.JsonIgnore

import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.swimlane.DateAttributeValue
import jetbrains.youtrack.agile.persistence.swimlane.XdAttributeBasedSwimlaneSettings
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject

import kotlinx.dnq.query.XdQuery

open class SwimlaneDateAttributeValue(private val value: DateAttributeValue? = null) : DelegateProvider<SwimlaneDateAttributeValue>(), SwimlaneAttributeValue {
    final override var wrappedEntity: Entity? = null
        private set

    /**
     * Text form of the same number that entityLocalId returns.
     */
    override val id: String
        get() = value!!.id.toString()

    override val name: String?
        get() = value!!.name


    @get:JsonIgnore
    override val agileEntity: XdAgile
        get() = swimlaneSettings.parent

    override val swimlaneSettings: XdAttributeBasedSwimlaneSettings
        get() = value!!.settings

    override fun filterIssues(issues: XdQuery<XdIssue>): XdQuery<XdIssue> {
        return value!!.filterIssues(issues)
    }

    /**
     * Lookup resolves to this instance itself, without a query.
     */
    override fun doFind(): SwimlaneDateAttributeValue {
        return this
    }

    override val entityLocalId: Long
        get() = value!!.id

    /**
     * True only when the swimlane settings name a field and that field is attached to the given
     * project.
     */
    override fun matchesProject(project: XdProject): Boolean {
        val field = swimlaneSettings.field
        return field != null && field.getProjectCustomField(project) != null
    }
}
