// Stand-in for the host: leaving drafts and deleted issues out of a set of issues.
package jetbrains.charisma.persistence.security

import jetbrains.charisma.persistent.Permissions
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.exodus.entitystore.iterate.EntityIterableBase
import jetbrains.youtrack.core.persistent.issue.XdIssue
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery

fun Permissions.excludeDraftsAndDeleted(issues: EntityIterable): EntityIterable =
    EntityIterableBase { issues.asSequence().filter { it.getLink("draftOwner") == null && it.getProperty("deleted") != true } }

fun Permissions.excludeDraftsAndDeleted(issues: XdQuery<XdIssue>): XdQuery<XdIssue> =
    excludeDraftsAndDeleted(issues.entityIterable).asQuery(XdIssue)
