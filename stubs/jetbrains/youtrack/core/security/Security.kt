// Stand-in for the host: operations, permissions, the logged-in user and the temporary server principal.
package jetbrains.youtrack.core.security

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.exodus.entitystore.iterate.EntityIterableBase
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.query.eq
import kotlinx.dnq.toXd

enum class Operation { READ, UPDATE, DELETE }

enum class Permission {
    READ_ISSUE, UPDATE_ISSUE, CREATE_ISSUE, DELETE_ISSUE, READ_PROJECT, UPDATE_PROJECT, CREATE_PROJECT,
    ADMIN_READ_APP, ADMIN_UPDATE_APP, SHARE_WATCH_FOLDER, CREATE_WATCH_FOLDER
}

interface SecurityCompatible {
    val permittedOwner: XdUser?
    val permittedGroup: XdQuery<XdUserGroup>
    val permittedUser: XdQuery<XdUser>
}

/** Who the current thread acts as: the request's user, or a temporary server principal over it. */
object PrincipalManager {
    private val users = ThreadLocal<String?>()
    private val temporary = ThreadLocal<ArrayDeque<Entity>>()

    /** The host sets the request's user by login; null means the guest. */
    fun setUser(login: String?) = users.set(login)

    fun setTemporaryServerPrincipal(user: Entity) {
        (temporary.get() ?: ArrayDeque<Entity>().also { temporary.set(it) }).addLast(user)
    }

    fun unsetTemporaryServerPrincipal() {
        temporary.get()?.removeLastOrNull()
    }

    fun getUser(): Entity? = temporary.get()?.lastOrNull()
        ?: users.get()?.let { login -> XdUser.query(XdUser::login eq login).firstOrNull()?.entity }
}

val principalManager = PrincipalManager

/** The user of the request; null when no user is logged in. */
fun getLoggedInUserOrNull(): Entity? = PrincipalManager.getUser()

val loggedInUserOrNull: Entity?
    @JvmName("loggedInUserOrNullValue") get() = getLoggedInUserOrNull()

class Security {
    enum class CustomFieldsAccess { UNSORTED_READ }

    /** The server's own super user, made on first use. */
    val root: TransientEntity get() = XdUser.root().entity as TransientEntity

    /** Projects in which the user has the permission. */
    fun getProjectsUnordered(user: Entity, permission: Permission, includeArchived: Boolean): EntityIterable =
        EntityIterableBase {
            XdProject.all().asSequence().filter { (includeArchived || !it.archived) && user.toXd<XdUser>().hasPermissionInProject(permission, it) }.map { it.entity }
        }
}

val security = Security()
    @JvmName("securityValue") get

fun getSecurity(): Security = security
