// Stand-in for the host: who may see or change an entity (sharing settings), and a single-group view of them.
package jetbrains.charisma.persistent.visibility

import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistent.security.UserGroup
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.boolean
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.helpers.directed_many
import kotlin.reflect.KProperty

/** Project-based access, or access for the listed groups and users (stored under the names a wrap gives). */
open class SharingSettings : DatabaseEntity() {
    var projectBased by boolean()
    var permittedGroups: Collection<UserGroup> by directed_many(UserGroup::class)
    var permittedUsers: Collection<User> by directed_many(User::class)

    override fun updateFrom(that: jetbrains.gap.resource.Entity) {
        super.updateFrom(that)
        apply(that, SharingSettings::projectBased)
        apply(that, SharingSettings::permittedGroups)
        apply(that, SharingSettings::permittedUsers)
    }
}

/** The first permitted group of the sharing settings of an entity; setting it makes it the only one. */
abstract class SingleGroupSharingSettingsDelegate<T>(val propertyName: String) : PropertyDelegate<T, UserGroup?>() {
    abstract fun getSharingSettings(thisRef: T): SharingSettings

    override fun getValue(thisRef: T, property: KProperty<*>): UserGroup? = getSharingSettings(thisRef).permittedGroups.firstOrNull()

    override fun setValue(thisRef: T, property: KProperty<*>, value: UserGroup?) {
        getSharingSettings(thisRef).permittedGroups = listOfNotNull(value)
    }

    override fun name(property: KProperty<*>): String = propertyName
}
