/*
 * Registers, as a Spring component, the swimlane settings wrapper keyed by the
 * XdIssueBasedSwimlaneSettings entity type, which wraps a raw Xodus entity as
 * IssueBasedSwimlaneSettings through XodusDatabase.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.persistence.swimlane.XdIssueBasedSwimlaneSettings
import jetbrains.youtrack.gaprest.db.XodusDatabase
import org.springframework.stereotype.Component

@Component
class IssueBasedSwimlaneSettingsWrapper : SwimlaneSettingsWrapper {
    override val type: String
        get() = XdIssueBasedSwimlaneSettings.entityType

    override fun wrapSwimlaneSettings(settings: Entity): SwimlaneSettings =
            XodusDatabase.wrap(IssueBasedSwimlaneSettings::class.java, settings)
}
