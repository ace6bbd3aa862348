/*
 * Replaces a merged or deleted user group with its surviving group in each agile board's
 * visibility and update group links. A deletion is handled as a merge into the successor, and
 * hasUsages reports whether any board still references a group.
 */
package jetbrains.youtrack.agile.plugin

import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.api.user.UserGroupMergeHandler
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.or
import kotlinx.dnq.query.query
import org.springframework.stereotype.Component

@Component
class AgileUserGroupMergeHandler : UserGroupMergeHandler {
    override fun groupMerged(from: XdUserGroup, to: XdUserGroup) {
        // Only boards that link the source group are queried, so boards that never referenced it
        // stay unchanged.
        for (agile in XdAgile.query(XdAgile::visibleForGroups contains from).asSequence()) {
            agile.visibleForGroups.remove(from)
            agile.visibleForGroups.add(to)
        }
        for (agile in XdAgile.query(XdAgile::updateableByGroups contains from).asSequence()) {
            agile.updateableByGroups.remove(from)
            agile.updateableByGroups.add(to)
        }
    }

    override fun groupDeleted(deleted: XdUserGroup, successor: XdUserGroup) {
        groupMerged(deleted, successor)
    }

    /**
     * True when any board links the group through either its visibility or its update groups.
     */
    override fun hasUsages(group: XdUserGroup) =
        XdAgile.query ((XdAgile::visibleForGroups contains group) or (XdAgile::updateableByGroups contains group)).isNotEmpty
}
