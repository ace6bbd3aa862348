/*
 * Presents a sprint's issues as a mutable database collection. Reads go through the agile's sprint
 * logic, while add and remove check the agile permits changing that issue's sprint before calling
 * the sprint's own add or swimlane-free removal. Clear checks every issue first, then drops the
 * one-to-many link by its two association names. Both add and remove return true whether or not
 * anything changed.
 */
package jetbrains.youtrack.agile.sprint

import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics
import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.asIssue
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.QueryEngine
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.persistence.addIssue
import jetbrains.youtrack.agile.persistence.removeIssueWithoutSwimlanes
import jetbrains.youtrack.agile.sprint.logic.SprintLogic
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.gaprest.db.DatabaseEntities
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlin.reflect.KClass

class SprintIssues internal constructor(_source: Sprint, val name: String, val oppositeName: String, override val entityType: KClass<out Issue>) : DatabaseEntities<Issue> {
    private val source: XdSprint = _source.xdEntity

    /**
     * Recomputed on each access, so iteration and contains see the sprint's current issues rather
     * than a snapshot.
     */
    override val iterable: Iterable<Entity>
        get() = source.agile.sprintLogic.getIssues(source).entityIterable


    override val queryEngine = LegacyStoreContainer.store.queryEngine

    override fun wrapTarget(type: KClass<out Issue>, entity: Entity): Issue = entity.asIssue

    override fun add(element: Issue): Boolean {
        // An issue already in the sprint is skipped entirely, including its permission check.
        if (!contains(element)) {
            val issue = element.xdEntity
            source.agile.assertCanChangeIssueSprint(issue)
            source.addIssue(issue)
        }
        return true
    }


    override fun remove(element: Issue): Boolean {
        if (contains(element)) {
            source.agile.assertCanChangeIssueSprint(element.xdEntity)
            source.removeIssueWithoutSwimlanes(element.xdEntity)
        }
        return true
    }

    override fun clear() {
        // Every issue is checked before anything is unlinked, so if a check throws, the sprint
        // keeps all its issues.
        forEach {
            source.agile.assertCanChangeIssueSprint(it.xdEntity)
        }
        UndirectedAssociationSemantics.clearOneToMany(source.entity, name, oppositeName)
    }

}

/**
 * Makes the live issue collection of a sprint; name is the sprint's link to its issues and
 * oppositeName the issues' link back.
 */
fun sprintIssues(source: Sprint, name: String, oppositeName: String, entityType: KClass<out Issue>): SprintIssues =
        SprintIssues(source, name, oppositeName, entityType)
