/*
 * Helpers for sprint live updates. They check whether a user may read an ordering entity, turn an
 * entity id from a transient store into a wrapped issue or swimlane attribute value, and decide
 * whether a user may perform an operation on an issue. isAccessible builds a lightweight security
 * view of the issue, whose permitted groups, users and project can be overridden through optional
 * getters. It then hands that view to the issue security service.
 */
package jetbrains.youtrack.agile.sprint.liveupdate

import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.asIssue
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.youtrack.agile.settings.SwimlaneEntityAttributeValue
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.SecurityCompatible
import jetbrains.youtrack.event.liveupdate.canReadIssue
import jetbrains.youtrack.event.liveupdate.toTransientEntity
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.persistent.security.issueSecurityService
import kotlinx.dnq.query.XdQuery

/**
 * Only issue orders are checked against this entity's read rights; an order of any other type is
 * always readable.
 */
fun Entity.canReadOrder(order: DatabaseEntity): Boolean {
    if (order is Issue) {
        return this.canReadIssue(order.entity)
    }
    return true
}

// Wraps only issues and swimlane attribute values; any other entity type yields null.
fun EntityId.wrap(store: TransientEntityStore): DatabaseEntity? {
    val entity = this.toTransientEntity(store)
    // The match is on the raw entity type name, so an entity type that is neither of these two
    // names returns null.
    return when (entity.type) {
        "Issue" -> {
            entity.asIssue
        }
        "AttributeValue" -> {
            XodusDatabase.wrap(SwimlaneEntityAttributeValue::class.java, entity)
        }
        else -> null
    }
}

fun XdIssue.isAccessible(operation: Operation, user: XdUser?, groupsGetter: (() -> XdQuery<XdUserGroup>)? = null, usersGetter: (() -> XdQuery<XdUser>)? = null, projectGetter: (() -> XdProject)? = null): Boolean {
    // A null user never has access, and a draft issue is refused to everyone except its draft
    // owner.
    if (user == null) {
        return false
    } else if (draftOwner != null && draftOwner != user) {
        return false
    } else {
        // When projectGetter is given, its result replaces the issue's own project.
        var issueProject = if (projectGetter == null) project else projectGetter()
        return if (issueProject != null) {
            // The view keeps the issue's permitted owner but takes the permitted groups and users
            // from the getters when they are supplied, falling back to the issue's own lists
            // otherwise.
            val xdSecurityIssueWrapper = object : SecurityCompatible {
                override val permittedOwner: XdUser?
                    get() = this@isAccessible.permittedOwner
                override val permittedGroup: XdQuery<XdUserGroup>
                    get() = groupsGetter?.invoke() ?: this@isAccessible.permittedGroup
                override val permittedUser: XdQuery<XdUser>
                    get() = usersGetter?.invoke() ?: this@isAccessible.permittedUser
            }
            issueSecurityService.isAccessibleNonDraft(xdSecurityIssueWrapper, operation, user, issueProject)
        } else {
            // Without a project, only the reporter passes, whatever the operation.
            user == reporter
        }
    }
}
