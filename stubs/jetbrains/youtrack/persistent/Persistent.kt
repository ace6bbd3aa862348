// Stand-in for the host: saved searches, the super user and the deleted-user placeholder, tags,
// project leaders, subtasks, issue visibility and the user's profile.
package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.getLoggedInUserOrNull
import jetbrains.youtrack.persistent.security.issueSecurityService
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.toXd
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

class XdSavedQuery(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdSavedQuery>("SavedQuery", LegacyStoreContainer)

    var name by xdRequiredStringProp()
    var query by xdStringProp()
    var owner by xdLink0_1(XdUser, onTargetDelete = OnDeletePolicy.CASCADE)
    /** The projects the search is restricted to; empty means all. */
    val queryProjects: XdMutableQuery<XdProject> by xdLink0_N(XdProject, onTargetDelete = OnDeletePolicy.CLEAR)
}

class XdSuperUser(entity: Entity) : XdUser(entity) {
    companion object : XdNaturalEntityType<XdSuperUser>("SuperUser", LegacyStoreContainer) {
        override fun new(init: XdSuperUser.() -> Unit): XdSuperUser = super.new(init).also { user ->
            XdUser.registrationHandlers().forEach { it.registerSuperUser(user) }
        }
    }

    override fun hasPermission(permission: Permission) = true
    override fun hasPermissionInProject(permission: Permission, vararg projects: XdProject) = true
}

/** The user that takes over what a deleted user owned. */
object XdDeletedUser {
    const val LOGIN = "deleted_user"

    fun get(): XdUser = XdUser.findByLogin(LOGIN) ?: XdUser.new { login = LOGIN; fullName = "Deleted User" }
}

class XdIssueTag(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdIssueTag>("IssueTag", LegacyStoreContainer)

    var name by xdRequiredStringProp()
}

var XdProject.leader: XdUser by xdLink1(XdUser)

val XdIssue.subtasks: XdQuery<XdIssue> get() = XdIssue.query(XdIssue::parent eq this)

/** Readable by the logged-in user: the project's permission, and the issue's own visibility. */
fun XdIssue.isAccessible(operation: Operation): Boolean {
    val user = getLoggedInUserOrNull()?.toXd<XdUser>() ?: XdUser.guest()
    return issueSecurityService.isAccessibleNonDraft(this, operation, user, project) && (isReported || draftOwner == user)
}

class UserProfile(private val user: XdUser) {
    /** The projects the user may read, in name order. */
    val relatedProjects: List<XdProject>
        get() = XdProject.all().entityIterable.map { it.toXd<XdProject>() }.filter { it.isAccessible(Operation.READ, user) }.sortedBy { it.name }
}

val XdUser.profile: UserProfile get() = UserProfile(this)
