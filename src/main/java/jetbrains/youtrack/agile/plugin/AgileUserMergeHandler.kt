/*
 * Hands agile boards and their per-user sharing from a removed or merged user over to another
 * user. On deletion, the deleted user's boards that are shared with no group, user or project are
 * deleted, and the rest pass to the successor. On merge, boards go to the target user, or to
 * XdDeletedUser.get() when the target is a guest.
 */
package jetbrains.youtrack.agile.plugin

import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.api.user.UserMergeHandler
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.persistent.XdDeletedUser
import kotlinx.dnq.query.and
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query
import org.springframework.stereotype.Component

@Component
public class AgileUserMergeHandler : UserMergeHandler {

    override val priority: Int = 100

    override fun userDeleted(deleted: XdUser, successor: XdUser) {
        // Private boards must be deleted first: once moveBoards runs, the deleted user no longer
        // owns them, so they would pass to the successor.
        deletePrivateBoards(deleted)
        moveBoards(deleted, successor)
    }

    override fun userMerged(from: XdUser, into: XdUser) {
        // A guest never receives boards or sharing rights.
        val to = if (into.isGuest) XdDeletedUser.get() else into
        moveBoards(from, to)
    }

    private fun moveBoards(from: XdUser, to: XdUser) {
        (XdAgile query (XdAgile::owner eq from)).asSequence().forEach { it.owner = to }
        (XdAgile query (XdAgile::visibleForUsers contains from)).asSequence().forEach { agile ->
            agile.visibleForUsers.remove(from)
            agile.visibleForUsers.add(to)
        }
        (XdAgile query (XdAgile::updateableByUsers contains from)).asSequence().forEach { agile ->
            agile.updateableByUsers.remove(from)
            agile.updateableByUsers.add(to)
        }
    }

    // Deletes boards owned by the user that are not shared with any group, user or project.
    private fun deletePrivateBoards(creator: XdUser) {
        (XdAgile query (XdAgile::owner eq creator and
                (XdAgile::visibleForGroups.isEmpty()) and
                (XdAgile::visibleForUsers.isEmpty()) and
                (XdAgile::visibleForProjectBased ne true))
                ).asSequence().forEach { it.delete() }
    }
}
