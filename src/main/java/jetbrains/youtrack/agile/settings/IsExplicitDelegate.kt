/*
 * Stores the explicit-mode flag as a Boolean entity property that reads as false when unset; each
 * write first resets settings tied to the other mode.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlin.reflect.KProperty

class IsExplicitDelegate(private val settings: SprintsSettings): PropertyDelegate<DatabaseEntity, Boolean>() {
    override fun getValue(thisRef: DatabaseEntity, property: KProperty<*>): Boolean {
        return thisRef.entity.getProperty(name(property)) as Boolean? ?: false
    }

    override fun setValue(thisRef: DatabaseEntity, property: KProperty<*>, value: Boolean) {
        // True clears the query and sync field; false clears the default sprint and auto-adding of
        // new issues.
        if (value) {
            settings.explicitQuery = null
            settings.sprintSyncField = null
        } else {
            settings.defaultSprint = null
            settings.addNewIssueToKanban = false
        }
        thisRef.entity.setProperty(name(property), value)
    }
}
