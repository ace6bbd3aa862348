package jetbrains.youtrack.agile.templates

import jetbrains.charisma.customfields.predefined.issuePriority
import jetbrains.charisma.customfields.predefined.issueState
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.youtrack.agile.persistence.builder.BuilderColumn
import jetbrains.youtrack.agile.persistence.calculateStates
import jetbrains.youtrack.agile.persistence.color.XdCardColorCoding
import jetbrains.youtrack.agile.persistence.color.XdFieldBasedColorCoding
import jetbrains.youtrack.agile.persistence.color.XdProjectBasedColorCoding
import jetbrains.youtrack.agile.persistence.getAvailableColumnFields
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation

/**
 * A template that picks the board's fields from the projects: the column field, its columns and
 * the colour coding.
 */
abstract class PreconfiguredAgileTemplate : AgileTemplate {
    /**
     * The predefined State field when the user may read it in every project, else the first field
     * that can define columns.
     */
    fun findColumnPrototype(projects: Iterable<XdProject>, currentUser: XdUser): XdCustomFieldPrototype? {
        val available = getAvailableColumnFields(projects, currentUser).toList()
        return available.firstOrNull { it == issueState.prototypeNullable } ?: available.firstOrNull()
    }

    /**
     * One column per state that calculateStates picks.
     */
    open fun getColumns(projects: Iterable<XdProject>, field: XdCustomFieldPrototype?, currentUser: XdUser): Iterable<BuilderColumn> =
        field?.let { calculateStates(projects, it, currentUser).map { state -> BuilderColumn(state) } } ?: listOf()

    /**
     * By priority when every project has a priority field the user may read, else by project when
     * there are several projects.
     */
    fun getColorCoding(projects: Iterable<XdProject>, currentUser: XdUser): XdCardColorCoding? {
        val priority = issuePriority.prototypeNullable
        if (priority != null && projects.all { priority.getProjectCustomField(it)?.isAccessible(Operation.READ, currentUser) == true }) {
            return XdFieldBasedColorCoding.new { prototype = priority }
        }
        return if (projects.count() > 1) XdProjectBasedColorCoding.new {} else null
    }
}
