/*
 * Stores the flag as a Boolean entity property that reads as false when unset, and clears
 * conflicting SprintsSettings fields before each write.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlin.reflect.KProperty

class DisableSprintsDelegate(private val settings: SprintsSettings): PropertyDelegate<DatabaseEntity, Boolean>() {
    override fun getValue(thisRef: DatabaseEntity, property: KProperty<*>): Boolean {
        return thisRef.entity.getProperty(name(property)) as Boolean? ?: false
    }

    override fun setValue(thisRef: DatabaseEntity, property: KProperty<*>, value: Boolean) {
        // True drops the sprint sync field and default sprint; false turns off auto-adding new
        // issues to the board.
        if (value) {
            settings.sprintSyncField = null
            settings.defaultSprint = null
        } else {
            settings.addNewIssueToKanban = false
        }
        thisRef.entity.setProperty(name(property), value)
    }
}
