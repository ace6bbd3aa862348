/*
 * Keeps the search vocabulary in step with sprints and boards. install loads the current state,
 * and listen follows later changes. The two maps remember what was put into the prefix trees and
 * category fields, so an entry can be replaced or removed later. Adding and installing always
 * remove the earlier entry first, so repeated events do not pile up.
 */
package jetbrains.youtrack.agile.persistence.parser

import jetbrains.charisma.keyword.BaseField
import jetbrains.charisma.keyword.prefixTrees
import jetbrains.exodus.database.IEntityListener
import jetbrains.exodus.database.IEventsMultiplexer
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdSprint
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.toXd
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps the search words of sprints and boards: a value per sprint in the sprint tree, and a field
 * per board ("Board X"), following their changes.
 */
class SprintsInstaller(private val eventsMultiplexer: IEventsMultiplexer, private val treeKey: SprintTreeKey) {
    /**
     * The maps are keyed by entity id, so removal works from the id alone after the entity is
     * deleted.
     */
    private val sprintValues = ConcurrentHashMap<EntityId, SprintFieldValue>()
    private val boardFields = ConcurrentHashMap<EntityId, BoardSprintField>()

    fun install(sprints: Iterable<XdSprint>) {
        sprints.forEach { addSprint(it) }
        XdAgile.all().asIterable().forEach { installBoard(it) }
    }

    fun addSprint(sprint: XdSprint) {
        // Removing first makes a rename replace the old entry: for a sprint renamed from "S1" to
        // "S2", the "S1" value leaves the tree before the "S2" value is put.
        removeSprint(sprint)
        SprintFieldValue(sprint, 0).also {
            sprintValues[sprint.entityId] = it
            prefixTrees.put(treeKey, sprint.name, it)
        }
    }

    fun removeSprint(sprint: XdSprint) = removeSprint(sprint.entityId)

    private fun removeSprint(id: EntityId) {
        // Removal uses the name stored in the old value, not the sprint's current name, so the
        // right tree entry goes even after a rename. A null name is looked up as the empty string.
        sprintValues.remove(id)?.let { prefixTrees.remove(treeKey, it.name ?: "", it) }
    }

    private fun installBoard(agile: XdAgile) {
        // A board is handled the same way as a sprint: any field installed earlier for this board
        // is uninstalled before the new one goes in.
        uninstallBoard(agile.entityId)
        val field = BoardSprintField(agile)
        boardFields[agile.entityId] = field
        // The node is named by the field's first alias.
        BaseField.installCategoryField(BoardSprintFieldNode(field, field.getAliases().first(), 0))
    }

    private fun uninstallBoard(id: EntityId) {
        boardFields.remove(id)?.let { BaseField.uninstallCategoryField(it) }
    }

    /**
     * Follows added, renamed and removed sprints and boards.
     */
    fun listen() {
        // Any update reinstalls the entry, whether or not the name changed, and removal works by
        // id because the entity is gone.
        eventsMultiplexer.addListener(XdSprint.entityType, object : IEntityListener<Entity> {
            override fun addedSync(added: Entity) = addSprint(added.toXd())
            override fun updatedSync(old: Entity, current: Entity) = addSprint(current.toXd())
            override fun removedSync(removed: Entity) = removeSprint(removed.id)
        })
        eventsMultiplexer.addListener(XdAgile.entityType, object : IEntityListener<Entity> {
            override fun addedSync(added: Entity) = installBoard(added.toXd())
            override fun updatedSync(old: Entity, current: Entity) = installBoard(current.toXd())
            override fun removedSync(removed: Entity) = uninstallBoard(removed.id)
        })
    }
}
