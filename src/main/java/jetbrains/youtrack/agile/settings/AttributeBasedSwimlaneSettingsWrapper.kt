/*
 * Spring component registered as a SwimlaneSettingsWrapper for the
 * XdAttributeBasedSwimlaneSettings entity type. It turns raw Xodus entities of that type into
 * AttributeBasedSwimlaneSettings resources through XodusDatabase.wrap.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.persistence.swimlane.XdAttributeBasedSwimlaneSettings
import jetbrains.youtrack.gaprest.db.XodusDatabase

import org.springframework.stereotype.Component

@Component
class AttributeBasedSwimlaneSettingsWrapper : SwimlaneSettingsWrapper {
    override val type: String get() {
        return XdAttributeBasedSwimlaneSettings.entityType
    }

    override fun wrapSwimlaneSettings(settings: Entity): SwimlaneSettings {
        return XodusDatabase.wrap<AttributeBasedSwimlaneSettings>(AttributeBasedSwimlaneSettings::class.java, settings)
    }
}
