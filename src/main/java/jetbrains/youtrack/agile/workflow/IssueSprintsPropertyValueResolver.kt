/*
 * Exposes an issue's sprints to workflow scripts as a multi-valued property. Reads wrap the
 * issue's sprint entities: the current value is mutable, while the added, removed and old values
 * are immutable. Writes take a changed set and add or remove the issue from each sprint, after
 * checking that the sprint's board allows it. The nested SprintResolver turns text references of
 * the form "board.sprint" into a sprint, and resolveProperty redirects some property names used on
 * sprint values.
 */
package jetbrains.youtrack.agile.workflow

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.persistence.addIssue
import jetbrains.youtrack.agile.persistence.removeIssue
import jetbrains.youtrack.agile.settings.agileCache
import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory
import jetbrains.youtrack.api.workflow.wrappers.PropertyValueResolver
import jetbrains.youtrack.api.workflow.wrappers.WorkflowSequence
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.wrappers.EnumReferenceResolver
import jetbrains.youtrack.scripts.wrappers.MutableIterableWrapper
import kotlinx.dnq.query.and
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.flatMapDistinct
import kotlinx.dnq.query.query
import kotlinx.dnq.toXd

/**
 * The SprintResolver is bound to the same project as this resolver, so text references only match
 * sprints on boards that include this project.
 */
class IssueSprintsPropertyValueResolver(iterableWrapperFactory: IterableWrapperFactory?, xdProject: XdProject) : AgilePropertyValueResolver(iterableWrapperFactory, xdProject, XdSprint, SprintResolver(xdProject)) {
    override fun getPropertyName(): String = IssueSprintsPropertyValueResolver.SPRINTS

    /**
     * Only the current value is handed out as a mutable wrapper, together with the source entity
     * and this resolver; set later receives the edited result as a ChangedIterable.
     */
    override fun get(entity: Entity): Any {
        val sprints = getIssueSprints(entity).map({ it.entity })
        return this.iterableWrapperFactory.getMutableIterableWrapper(entity, this, sprints)
    }

    override fun getAddedLinks(entity: TransientEntity): WorkflowSequence {
        val sprints = getAddedSprints(entity.toXd<XdIssue>())
        return this.wrapImmutableIterable(sprints.map { it.entity })
    }

    override fun getRemovedLinks(entity: TransientEntity): WorkflowSequence {
        val sprints = getRemovedSprints(entity.toXd<XdIssue>())
        return this.wrapImmutableIterable(sprints.map { it.entity })
    }

    /**
     * Same sprint-to-entity mapping as get, but wrapped read-only because a previous value cannot
     * be edited.
     */
    override fun getOldValue(entity: TransientEntity): Any {
        val sprints = getOldSprints(entity).map({ it.entity })
        return this.wrapImmutableIterable(sprints)
    }

    override fun isChanged(entity: TransientEntity): Boolean {
        // The plain sprint link is checked first, so the prototype lookup runs only when that link
        // is unchanged.
        if (entity.hasChanges("_sprints")) return true
        // Sprint changes may also be recorded under the ids of the project's sync prototypes
        return agileCache.getSyncPrototypes(this.xdProject).values.any { entity.hasChanges(it.prototype.id) }
    }

    /**
     * The value must unwrap to a ChangedIterable, or the cast throws. Additions run before
     * removals. The first sprint whose board refuses the change throws, and sprints already
     * handled earlier in this call are not reverted here.
     */
    override fun set(source: Entity, value: Any?) {
        val sprints = unwrap(value) as MutableIterableWrapper.ChangedIterable
        val issue = source.toXd<XdIssue>()

        // A null added or removed list is skipped, so an edit that only removes, or only adds, is
        // fine.
        sprints.added?.forEach {
            val sprint = (it as Entity).toXd<XdSprint>()
            if (!sprint.agile.canChangeIssueSprint(issue)) {
                throw jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException(jetbrains.mps.internationalization.runtime.LocalizationObject("IssueSprintsPropertyValueResolverFactory.Cannot_add_issues_to_sprint_{0}", getSprintId(sprint)))
            }
            sprint.addIssue(issue)
        }

        sprints.removed?.forEach {
            val sprint = (it as Entity).toXd<XdSprint>()
            if (!sprint.agile.canChangeIssueSprint(issue)) {
                throw jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException(jetbrains.mps.internationalization.runtime.LocalizationObject("IssueSprintsPropertyValueResolverFactory.Cannot_remove_issues_from_sprint_{0}", getSprintId(sprint)))
            }
            sprint.removeIssue(issue)
        }
    }

    /**
     * Builds the label for error messages, for example board "Team", sprint "Week 3" gives "Team :
     * Week 3 : " followed by the sprint's entity id.
     */
    private fun getSprintId(sprint: XdSprint): String {
        return sprint.agile.name + " : " + sprint.name + " : " + sprint.entityId
    }

    /**
     * Sprint "name" and "description" both map to the stored "versionName". "ordinal" gets its own
     * read-only resolver, and any other name falls through to the base class.
     */
    override fun resolveProperty(propName: String): PropertyValueResolver? {
        return when (propName) {
            "name", "description" -> super.resolveProperty("versionName")
            "ordinal" -> SprintOrdinalPropertyValueResolver(iterableWrapperFactory)
            else -> super.resolveProperty(propName)
        }
    }

    private class SprintResolver(private val project: XdProject) : EnumReferenceResolver<Any> {
        override fun getTypeName(): String {
            return XdSprint.entityType
        }

        override fun resolve(enumReference: String?): Any? {
            if (enumReference == null) {
                return null
            }
            // Splits at the first dot only, so "Team.Week 3" gives board "Team" and sprint "Week
            // 3", while "A.B.C" gives board "A" and sprint "B.C".
            val indexOfDot = enumReference.indexOf(".")
            val boardName = enumReference.substring(0, indexOfDot)
            val sprintName = enumReference.substring(indexOfDot + 1)
            val agiles = XdAgile.query(XdAgile::name.eq(boardName) and XdAgile::projects.contains(project))
            // Collects sprints from every board with that name linked to the project, without
            // duplicates. If several match the sprint name, the first one found wins, and null is
            // returned if none match.
            return agiles.flatMapDistinct(XdAgile::sprints).query(XdSprint::name eq sprintName).firstOrNull()
        }

    }

    companion object {
        /**
         * Same text as the property name returned by the factory.
         */
        const val SPRINTS = "sprints"
    }
}
