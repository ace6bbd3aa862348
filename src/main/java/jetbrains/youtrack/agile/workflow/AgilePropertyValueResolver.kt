/*
 * Resolves workflow sprint properties of an issue by combining two sources: sprints linked
 * directly through XdIssue.sprints and sprints mapped from custom fields that agileCache reports
 * as synced to boards for the project. A synced field value maps to the sprint with the same name
 * in each agile tied to that field, and an empty field maps to the sprint named by the field's
 * empty-value text. getAddedSprints and getRemovedSprints read the links changed in the current
 * transaction, and getOldSprints rebuilds the sprint set that existed before those changes.
 */
package jetbrains.youtrack.agile.workflow

import jetbrains.charisma.customfields.plugin.hasChanges
import jetbrains.charisma.main.isEmpty
import jetbrains.charisma.main.isNotEmpty
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.persistence.sprints
import jetbrains.youtrack.agile.plugin.issueBoardsProvider
import jetbrains.youtrack.agile.settings.agileCache
import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory
import jetbrains.youtrack.api.workflow.wrappers.PropertyValueResolver
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.scripts.wrappers.EntityValueResolver
import jetbrains.youtrack.scripts.wrappers.EnumReferenceResolver
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.toMutableList
import kotlinx.dnq.toXd
import kotlinx.dnq.util.getAddedLinks
import kotlinx.dnq.util.getRemovedLinks

abstract class AgilePropertyValueResolver(
        iterableWrapperFactory: IterableWrapperFactory?,
        val xdProject: XdProject,
        type: XdEntityType<*>,
        referenceResolver: EnumReferenceResolver<Any>)
    : EntityValueResolver(iterableWrapperFactory, xdProject.entity, type.entityType, true, referenceResolver), PropertyValueResolver {

    /**
     * True when the issue has direct sprint links or the boards provider reports at least one
     * sprint readable by the current user.
     */
    override fun has(entity: Entity): Boolean = entity.toXd<XdIssue>().sprints.isNotEmpty || getIssueSprints(entity).isNotEmpty

    /**
     * Sprints the current user cannot READ are dropped, so callers only see readable sprints.
     */
    protected fun getIssueSprints(issue: Entity): Iterable<XdSprint> = issueBoardsProvider
            .getIssueSprints(issue.toXd<XdIssue>())
            .filter { sprint -> sprint.isAccessible(Operation.READ) }

    /**
     * Returns true for every entity, user and access mode.
     */
    override fun isAccessible(entity: Entity, user: Entity?, write: Boolean): Boolean = true

    /**
     * Does nothing when the name is null or the agile has no sprint with that name.
     */
    protected fun addSprintIfExists(agile: XdAgile, name: String?, sprints: MutableList<XdSprint>) {
        if (name != null) {
            val sprint = agile.findSprint(name)
            if (sprint != null) {
                sprints.add(sprint)
            }
        }
    }

    /**
     * Example: if current sprints are {B}, B was added and A was removed, then ({A} + {B}) minus
     * {B} gives {A}, the set before the change. minus drops every occurrence of an added sprint.
     */
    protected fun getOldSprints(entity: Entity): Iterable<XdSprint> {
        val removedSprints = getRemovedSprints(entity.toXd<XdIssue>())
        val addedSprints = getAddedSprints(entity.toXd<XdIssue>())
        val currentSprints = getIssueSprints(entity)
        return (removedSprints + currentSprints).minus(addedSprints)
    }

    protected fun getRemovedSprints(entity: XdIssue): List<XdSprint> {
        val sprints = entity.getRemovedLinks(XdIssue::sprints).toMutableList()
        // Each synced prototype is checked against every agile in its cache entry, so one removed
        // value can yield several sprints.
        for (cacheItem in agileCache.getSyncPrototypes(xdProject).values) {
            val prototype = cacheItem.prototype
            val removedSprintsByPrototype = entity.getRemovedLinks(prototype.id)
            for (removedSprint in removedSprintsByPrototype) {
                for (agile in cacheItem.agiles) {
                    addSprintIfExists(agile, removedSprint.toXd<XdField>().name, sprints)
                }
            }
            // all current values were just added and none removed: the field was empty before
            val fieldValue = prototype.getValues(entity)
            // Example: the field now holds 2 values, none were removed and 2 were added, so it was
            // empty before. The sprint named by the empty-value text is then counted as removed.
            if (fieldValue.isNotEmpty && removedSprintsByPrototype.isEmpty
                    && fieldValue.count().toLong() == entity.getAddedLinks(prototype.id).size()) {
                for (agile in cacheItem.agiles) {
                    addSprintIfExists(agile, prototype.getProjectCustomField(xdProject)?.nullValueText, sprints)
                }
            }
        }
        return sprints
    }

    /**
     * Mirrors getRemovedSprints, but for links added in the current transaction.
     */
    protected fun getAddedSprints(entity: XdIssue): List<XdSprint> {
        val sprints = entity.getAddedLinks(XdIssue::sprints).toMutableList()
        for (cacheItem in agileCache.getSyncPrototypes(xdProject).values) {
            val prototype = cacheItem.prototype
            for (addedSprint in entity.getAddedLinks(prototype.id)) {
                for (agile in cacheItem.agiles) {
                    addSprintIfExists(agile, addedSprint.toXd<XdField>().name, sprints)
                }
            }
            // the field was changed and is now empty
            if (prototype.getValues(entity).isEmpty && hasChanges(entity, prototype)) {
                for (agile in cacheItem.agiles) {
                    addSprintIfExists(agile, prototype.getProjectCustomField(xdProject)?.nullValueText, sprints)
                }
            }
        }
        return sprints
    }

}
