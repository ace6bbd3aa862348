/*
 * Pairs a fixed project-based flag with mutable lists of users and user groups.
 */
package jetbrains.youtrack.agile.persistence.builder

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup

class AgileAccessSettings(val isProjectBased: Boolean) {
    /**
     * Both lists start empty, and nothing here rejects duplicate entries.
     */
    val users: MutableList<XdUser> = ArrayList()
    val groups: MutableList<XdUserGroup> = ArrayList()
}
