/*
 * Writes security-log entries when a sprint is added to or removed from a board, naming the board
 * and its xdId.
 */
package jetbrains.youtrack.agile.audit

import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.api.webr.LocalScoped
import jetbrains.youtrack.core.KSecurityLogging
import jetbrains.youtrack.persistent.listeners.LocalXdListener
import org.springframework.stereotype.Component

@Component
@LocalScoped
class SprintAuditListener : LocalXdListener<XdSprint>() {
    override fun addedSync(added: XdSprint) {
        securityLogger.info {
            "Add sprint ${added.name} to the board ${added.agile.name} (${added.agile.xdId})"
        }
    }

    override fun removedSync(removed: XdSprint) {
        // When the owning board is itself being removed, no entry is written for each of its
        // sprints.
        if (!removed.agile.isRemoved) {
            securityLogger.info {
                "Remove sprint ${removed.name} to the board ${removed.agile.name} (${removed.agile.xdId})"
            }
        }
    }

    companion object : KSecurityLogging()
}
