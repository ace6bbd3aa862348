// Stand-in for the host: issues and projects.
package jetbrains.youtrack.core.persistent.issue

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.SecurityCompatible
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdNullableLongProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

/**
 * This stub's project holds only a name, a short name, an archived flag and an issue counter,
 * while a YouTrack project also has a leader, a description and custom fields.
 */
class XdProject(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdProject>("Project", LegacyStoreContainer) {
        fun findByShortName(shortName: String) = query(XdProject::shortName eq shortName).let { q -> q.entityIterable.firstOrNull()?.let { wrap(it) } }
    }

    var name by xdRequiredStringProp()
    var shortName by xdRequiredStringProp()
    var archived by xdBooleanProp()
    var lastNumber by xdLongProp()

    val issues: XdQuery<XdIssue> get() = XdIssue.query(XdIssue::project eq this)

    fun isAccessible(operation: Operation, user: XdUser): Boolean = when (operation) {
        Operation.READ -> user.hasPermissionInProject(Permission.READ_ISSUE, this) || user.hasPermissionInProject(Permission.READ_PROJECT, this)
        else -> user.hasPermissionInProject(Permission.UPDATE_PROJECT, this)
    }
}

class XdIssueFolder(entity: Entity) : XdEntity(entity)

/**
 * This stub keeps only a few issue properties, while a YouTrack issue also carries a description,
 * comments, tags, votes and custom-field values, none of which exist here.
 */
class XdIssue(entity: Entity) : XdEntity(entity), SecurityCompatible {
    companion object : XdNaturalEntityType<XdIssue>("Issue", LegacyStoreContainer)

    var project: XdProject by xdLink1(XdProject, onTargetDelete = OnDeletePolicy.CASCADE)
    var parent: XdIssue? by xdLink0_1(XdIssue, "parent", onTargetDelete = OnDeletePolicy.CLEAR)
    var reporter: XdUser? by xdLink0_1(XdUser, onTargetDelete = OnDeletePolicy.CLEAR)
    /** Set while the issue is a draft of that user, cleared when it is reported. */
    var draftOwner: XdUser? by xdLink0_1(XdUser, onTargetDelete = OnDeletePolicy.CLEAR)
    var summary by xdStringProp()
    var numberInProject by xdLongProp()
    var created by xdLongProp()
    /** When the issue was resolved; null while it is unresolved. */
    var resolved by xdNullableLongProp()
    var deleted by xdBooleanProp()
    override var permittedOwner: XdUser? by xdLink0_1(XdUser, onTargetDelete = OnDeletePolicy.CLEAR)
    override val permittedGroup: XdMutableQuery<XdUserGroup> by xdLink0_N(XdUserGroup, onTargetDelete = OnDeletePolicy.CLEAR)
    override val permittedUser: XdMutableQuery<XdUser> by xdLink0_N(XdUser, onTargetDelete = OnDeletePolicy.CLEAR)

    val idReadable: String get() = if (isReported) "${project.shortName}-$numberInProject" else entity.toIdString()
    val entityLocalId: Long get() = entity.id.localId
    val isReported: Boolean get() = draftOwner == null
    val isResolved: Boolean get() = resolved != null
}
