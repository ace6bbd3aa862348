/*
 * Writes security-log entries when an agile board is removed or when its sprint-assignment or
 * query settings change. updatedSync checks each property of the old snapshot with hasChanges and
 * reads the new value from current. Most entries are written only when the new value is non-null,
 * so clearing a setting is recorded only through the manual-assignment check. The checks are
 * independent, so one update can log several entries. The companion object supplies
 * securityLogger.
 */
package jetbrains.youtrack.agile.audit

import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.api.webr.LocalScoped
import jetbrains.youtrack.core.KSecurityLogging
import jetbrains.youtrack.persistent.listeners.LocalXdListener
import kotlinx.dnq.util.hasChanges
import org.springframework.stereotype.Component

@Component
@LocalScoped
class AgileAuditListener : LocalXdListener<XdAgile>() {
    override fun removedSync(removed: XdAgile) {
        securityLogger.info { "Remove agile board [${removed.name} (${removed.xdId})]" }
    }

    override fun updatedSync(old: XdAgile, current: XdAgile) {
        // Clearing the default sprint logs nothing here.
        if (old hasChanges XdAgile::defaultSprint) {
            if (current.defaultSprint != null) {
                securityLogger.info {
                    "Agile board [${current.name}] has been configured to add all new issues to sprint [${current.defaultSprint?.name}]"
                }
            }
        }

        // Either property changing can trigger this entry. For example, nulling sprintSyncField on
        // an explicit board whose default sprint is already null logs the switch to manual
        // assignment.
        if (old.hasChanges(XdAgile::sprintSyncField) || old.hasChanges(XdAgile::defaultSprint)) {
            if (current.isExplicit && current.defaultSprint == null && current.sprintSyncField == null) {
                securityLogger.info { "Agile board [${current.name}] has been switched to manual issue assignment" }
            }
        }

        if (old.hasChanges(XdAgile::sprintSyncField)) {
            if (current.sprintSyncField != null) {
                securityLogger.info {
                    "Agile board [${current.name}] has been configured to link sprint to field: ${current.sprintSyncField?.name}"
                }
            }
        }

        if (old.hasChanges(XdAgile::explicitQuery)) {
            if (current.explicitQuery != null) {
                securityLogger.info { "Agile board [${current.name}] has been configured to use explicit query for issues: ${current.explicitQuery}" }
            }
        }
    }

    companion object : KSecurityLogging()
}
