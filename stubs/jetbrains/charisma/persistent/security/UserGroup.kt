// Stand-in for the host: the REST entity of a user group.
package jetbrains.charisma.persistent.security

import jetbrains.charisma.main.entityDelegate
import jetbrains.charisma.main.findSecuredOrNull
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.gaprest.db.DatabaseEntity

open class UserGroup : DatabaseEntity() {
    override val xdEntity: XdUserGroup by entityDelegate()

    val name by string()

    companion object {
        /** The stored group of [group]'s id when the user may read it; else null. */
        fun findSecured(group: UserGroup): UserGroup? = group.findSecuredOrNull()
    }
}
