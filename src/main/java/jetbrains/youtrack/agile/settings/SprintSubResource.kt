/*
 * Serves an agile board's sprints as a child collection resource, with each element handled by
 * SprintElementResource. Creating a sprint first stores it through the base class. If the board
 * has a sprint sync field, it then makes sure each editable bundle holds a value named after the
 * sprint. If the request names a previous sprint, unresolved issues are moved from it. Deletion is
 * delegated to the sprint itself.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.charisma.customfields.persistence.fields.XdProjectVersion
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.youtrack.agile.persistence.setStartDate
import jetbrains.youtrack.agile.rest.sprintIssuesService
import jetbrains.youtrack.agile.sprint.Sprint
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.resource.XodusChildEntitySequenceResource
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.gaprest.exception.LocalizedForbiddenException

import kotlinx.dnq.query.isNotEmpty

import kotlin.reflect.KMutableProperty1

class SprintSubResource(private val sprintsResource: SprintsResource,
                        private val meta: MetaData,
                        private val parent: Agile,
                        private val property: KMutableProperty1<Agile, *>,
                        entity: DatabaseEntity,
                        superProperty: KMutableProperty1<*, *>,
                        superMeta: MetaData,
                        superClass: Class<*>) : XodusChildEntitySequenceResource<Agile, Sprint>(entity, superProperty, superMeta, superClass) {

    override fun getElementResource(element: Sprint): Any {
        return SprintElementResource(this, element, element, this, meta)
    }

    override fun doCreate(entity: Sprint): Sprint {
        val sprint = super.doCreate(entity)
        // When a sync field is set, add a value named after the new sprint to every editable bundle lacking one
        parent.sprintsSettings.xdEntity.sprintSyncField?.let { field ->
            val sprintName = sprint.name!!
            // If a field already has a value with this name, or a project field has a null value
            // for it, nothing is created.
            if (sprint.getFieldsForName(sprintName).isNotEmpty() ||
                sprint.getProjectFieldsWithNullValueForName(sprintName).any()) {
            } else {
                val editableBundles = sprint.getEditableBundles(field)
                if (editableBundles.none()) {
                    // With no editable bundle the request is refused, although the sprint has
                    // already been created through the base class.
                    throw LocalizedForbiddenException("AgileSprintResource.cant_create_sprint")
                }
                editableBundles.forEach { bundle ->
                    if (bundle.findElement(sprintName) == null) {
                        // Elements that are not project versions are still created but get no
                        // dates.
                        val element = bundle.createElement(sprintName) as? XdProjectVersion
                        element?.apply {
                            releaseDate = sprint.finish
                            setStartDate(element, sprint.start)
                        }

                    }
                }
            }
        }
        if (entity.provides((Sprint::previousSprint))) {
            // Resolves the previous-sprint reference from the request to its stored sprint.
            val sourceSprint = XodusDatabase.wrap(Sprint::class.java, (entity.previousSprint as DatabaseEntity).find().entity)
            // Defaults to a non-silent move when the request leaves the flag out.
            val silently = if (entity.provides(Sprint::moveIssuesSilently)) entity.moveIssuesSilently
            else false
            sprintIssuesService.moveUnresolvedIssues(sourceSprint, sprint, silently)
        }
        return sprint
    }

    override fun doDelete(entity: Sprint) {
        entity.removeSprint()
    }
}
