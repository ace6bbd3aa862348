// Stand-in for the host: permission checks on untyped users.
package jetbrains.charisma.persistent.security

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Permission
import kotlinx.dnq.toXd

infix fun Entity.hasPermission(permission: Permission): Boolean = toXd<XdUser>().hasPermission(permission)

fun hasPermissionInAtLeasOneProject(user: XdUser, permission: Permission, projects: Iterable<XdProject>): Boolean =
    projects.any { user.hasPermissionInProject(permission, it) }
