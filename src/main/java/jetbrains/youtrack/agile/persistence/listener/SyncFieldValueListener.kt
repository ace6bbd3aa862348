/*
 * Keeps the sprints of sync-field boards in step with the field's values. When a value is added,
 * each affected board that has no sprint with that name gets a new one. When a value is renamed,
 * the sprint named after the old value is updated.
 */
package jetbrains.youtrack.agile.persistence.listener

import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.getAllFieldBundles
import jetbrains.youtrack.gaprest.db.util.asIterable
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query
import kotlinx.dnq.util.hasChanges
import org.springframework.stereotype.Service

@Service
class SyncFieldValueListener : AgileEntityListener<XdField> {
    override val entityType: XdEntityType<XdField> get() = XdField

    /**
     * The check by name keeps a board from getting a second sprint when one with that name already
     * exists.
     */
    override fun addedSync(added: XdField) {
        getAffectedAgiles(added).forEach { agile ->
            if (agile.findSprint(added.name) == null) {
                agile.newSprint(added)
            }
        }
    }

    override fun updatedSync(old: XdField, current: XdField) {
        // Only name changes matter; every other update of a value is ignored.
        if (old hasChanges XdField::name) {
            getAffectedAgiles(current).forEach { agile ->
                agile.findSprint(old.name)?.handleValueRename(old.name, current.name, current)
            }
        }
    }

    // Agiles that sync sprints with a field whose bundle in one of their projects holds the value
    private fun getAffectedAgiles(value: XdField) = XdAgile.query(XdAgile::sprintSyncField ne null).asIterable().filter { agile ->
        agile.getAllFieldBundles(agile.sprintSyncField!!).any { it == value.bundle }
    }
}
