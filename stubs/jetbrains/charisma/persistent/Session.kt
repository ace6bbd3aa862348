// Stand-in for the host: the logged-in user, read-only mode, and issue visibility for a user.
package jetbrains.charisma.persistent

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.exodus.entitystore.iterate.EntityIterableBase
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.getLoggedInUserOrNull
import jetbrains.youtrack.persistent.security.issueSecurityService
import kotlinx.dnq.toXd

/** The logged-in user; the guest when nobody is logged in. */
fun getXdLoggedInUser(): XdUser = getLoggedInUserOrNull()?.toXd() ?: XdUser.guest()

val xdLoggedInUser: XdUser
    @JvmName("xdLoggedInUserValue") get() = getXdLoggedInUser()

fun getLoggedInUser(): TransientEntity = getXdLoggedInUser().entity as TransientEntity

val loggedInUser: TransientEntity
    @JvmName("loggedInUserValue") get() = getLoggedInUser()

object CurrentUser {
    fun get(): TransientEntity = getLoggedInUser()
    val entity: TransientEntity get() = getLoggedInUser()
}

val currentUser = CurrentUser

/** The stand-in never runs read-only. */
fun isReadonly(): Boolean = false

val isReadonly: Boolean
    @JvmName("isReadonlyValue") get() = false

object Permissions {
    /** The issues of [issues] that [user] may read. */
    fun apply(user: Entity, issues: EntityIterable): EntityIterable {
        val xdUser = user.toXd<XdUser>()
        return EntityIterableBase {
            issues.asSequence().filter { e ->
                val issue = e.toXd<XdIssue>()
                issueSecurityService.isAccessibleNonDraft(issue, Operation.READ, xdUser, issue.project) && (issue.isReported || issue.draftOwner == xdUser)
            }
        }
    }
}

val permissions = Permissions

/** The host's link type between a parent issue and its subtasks. */
object IssueLinkTypeAux {
    val subtask: Entity
        get() {
            val store = jetbrains.teamsys.dnq.runtime.util.DnqUtils.store
            store.queryEngine.queryGetAll("IssueLinkType").firstOrNull { it.getProperty("name") == "Subtask" }?.let { return it }
            return store.threadSession!!.newEntity("IssueLinkType").apply {
                setProperty("name", "Subtask")
                setProperty("sourceToTargetAssociationName", "subtasks")
                setProperty("targetToSourceAssociationName", "parent")
            }
        }
}

val issueLinkTypeAux = IssueLinkTypeAux
