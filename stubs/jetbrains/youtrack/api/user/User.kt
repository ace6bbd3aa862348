// Stand-in for the host: told when users or groups are merged or deleted.
package jetbrains.youtrack.api.user

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup

interface UserMergeHandler {
    val priority: Int
    fun userDeleted(deleted: XdUser, successor: XdUser)
    fun userMerged(from: XdUser, into: XdUser)
}

interface UserGroupMergeHandler {
    fun groupMerged(from: XdUserGroup, to: XdUserGroup)
    fun groupDeleted(deleted: XdUserGroup, successor: XdUserGroup)
    fun hasUsages(group: XdUserGroup): Boolean
}
