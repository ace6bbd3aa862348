// Stand-in for the host: users and groups, with the permissions the seed gives them.
package jetbrains.youtrack.core.persistent.user

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdSuperUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.any
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

open class XdUser(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdUser>("User", LegacyStoreContainer) {
        const val GUEST = "guest"

        /** A new user is registered: the host's registration hooks are told. */
        override fun new(init: XdUser.() -> Unit): XdUser = super.new(init).also { user ->
            registrationHandlers().forEach { it.register(user) }
        }

        internal fun registrationHandlers() = jetbrains.springframework.configuration.runtime.ServiceLocator.context
            ?.getBeansOfType(jetbrains.charisma.persistence.user.UserRegistrationHandler::class.java)?.values.orEmpty()

        fun findByLogin(login: String): XdUser? = query(XdUser::login eq login).firstOrNull()

        fun guest(): XdUser = findByLogin(GUEST) ?: new { login = GUEST; permissions = Permission.READ_ISSUE.name }

        fun root(): XdUser = XdSuperUser.query(XdUser::login eq "root").firstOrNull() ?: XdSuperUser.new { login = "root" }
    }

    var login by xdRequiredStringProp()
    var fullName by xdStringProp()
    var banned by xdBooleanProp()

    /**
     * Permissions, comma separated: `PERMISSION` holds in every project, `PERMISSION:SHORTNAME` in
     * one project.
     */
    var permissions by xdStringProp()
    val groups: XdMutableQuery<XdUserGroup> by xdLink0_N(XdUserGroup::users, "groups", "users")

    val visibleName: String get() = fullName ?: login

    val isGuest: Boolean
        @JvmName("isGuestProperty") get() = login == GUEST

    fun isGuest(): Boolean = login == GUEST

    private val grants get() = permissions.orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }

    open fun hasPermission(permission: Permission): Boolean = permission.name in grants

    open fun hasPermissionInProject(permission: Permission, vararg projects: XdProject): Boolean =
        projects.all { hasPermission(permission) || "${permission.name}:${it.shortName}" in grants }

    /** Whether the permission holds in at least one project. */
    fun hasPermissionInSomeProject(permission: Permission): Boolean =
        hasPermission(permission) || grants.any { it.startsWith("${permission.name}:") }
}

class XdUserGroup(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdUserGroup>("UserGroup", LegacyStoreContainer) {
        fun allUsers(): XdUserGroup = query(XdUserGroup::allUsersGroup eq true).firstOrNull() ?: new { name = "All Users"; allUsersGroup = true }
    }

    var name by xdRequiredStringProp()
    var allUsersGroup by xdBooleanProp()
    val users: XdMutableQuery<XdUser> by xdLink0_N(XdUser::groups, "users", "groups")

    fun contains(user: XdUser) = allUsersGroup || users.query(XdUser::login eq user.login).any()
}
