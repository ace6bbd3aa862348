/*
 * Detaches a removed sprint from its issues. The sprint-to-issue link is read from the session's
 * change snapshot, and the issue-to-sprint link to the sprint's persistent entity is deleted from
 * each linked issue.
 */
package jetbrains.youtrack.agile.persistence

import com.jetbrains.teamsys.dnq.database.TransientSessionImpl
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.iterate.EntityFromLinksIterable

internal class RemovedSyncBeforeConstraints(
    private val transientSession: TransientSessionImpl,
    private val removed: Entity
) : () -> Boolean {
    override fun invoke(): Boolean {
        val snapshot = transientSession.transientChangesTracker.snapshot
        val store = snapshot.store
        // A negative link id means the store has no such link name, so there are no links to walk
        // and nothing is changed.
        val issuesLinkId = store.getLinkId(snapshot, SPRINT_TO_ISSUE_ASSOCIATION_NAME, false)
        if (issuesLinkId >= 0) {

            val persistentEntity = (removed as TransientEntity).persistentEntity
            val id = persistentEntity.id
            for (issue in EntityFromLinksIterable(
                snapshot, id, issuesLinkId
            )) {
                issue.deleteLink(ISSUE_TO_SPRINT_ASSOCIATION_NAME, persistentEntity)
            }
        }

        // The result is true whether or not any link was deleted.
        return true;
    }
}
