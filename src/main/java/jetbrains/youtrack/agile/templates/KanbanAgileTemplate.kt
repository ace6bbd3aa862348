/*
 * A Kanban template. apply finds a column field prototype for the projects and the logged-in user,
 * then sets color coding, builds columns from that field's states, clears swimlane settings and
 * sets sprint options. No backlog saved search is ever created.
 */
package jetbrains.youtrack.agile.templates

import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.youtrack.agile.persistence.calculateStates
import jetbrains.youtrack.agile.persistence.builder.AgileBoardBuilder
import jetbrains.youtrack.agile.persistence.builder.BuilderColumn
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.persistent.XdSavedQuery

object KanbanAgileTemplate : PreconfiguredAgileTemplate() {
    override val name = "kanban"

    override fun apply(builder: AgileBoardBuilder): AgileBoardBuilder {
        val currentUser = xdLoggedInUser
        val projects = builder.projects
        val columnsField = findColumnPrototype(projects, currentUser)
        return builder
            .withColorCoding(getColorCoding(projects, currentUser))
            .withColumnsPrototype(columnsField)
            .withColumns(getColumns(projects, columnsField, currentUser))
            .withSwimlaneSettings(null)
            .withSprintOptions(true, true)
    }

    override fun getColumns(
        projects: Iterable<XdProject>,
        field: XdCustomFieldPrototype?,
        currentUser: XdUser
    ): Iterable<BuilderColumn> =
        field
            ?.let { calculateStates(projects, it, currentUser).toList() }
            ?.let { states ->
                val lastColumnIndex = states.size - 1
                // The first and last states become plain columns, and every state between them is
                // built with the extra arguments 0 and 5. For states Open, In Progress, Review and
                // Done, only In Progress and Review get them. A single state is both first and
                // last, so it stays plain. A null field gives an empty list.
                states
                    .mapIndexed { index, state ->
                        if (index == 0 || index == lastColumnIndex)
                            BuilderColumn(state)
                        else
                            BuilderColumn(state, 0, 5)
                    }
            } ?: listOf()

    override fun getBacklog(projects: Iterable<XdProject>, boardName: String, currentUser: XdUser): XdSavedQuery? {
        // do nothing
        return null
    }
}
