package jetbrains.youtrack.agile.settings

import jetbrains.exodus.entitystore.Entity
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

/**
 * Wraps stored swimlane settings of one entity type as their REST class.
 */
interface SwimlaneSettingsWrapper {
    val type: String

    fun wrapSwimlaneSettings(settings: Entity): SwimlaneSettings
}

/**
 * All swimlane settings wrappers, found by the entity type they handle.
 */
@Component("swimlaneSettingsWrapperCollection")
class SwimlaneSettingsWrappers {
    @Autowired(required = false)
    var wrappers: List<SwimlaneSettingsWrapper> = emptyList()

    /**
     * Null for settings of a type no wrapper handles.
     */
    fun wrap(settings: Entity): SwimlaneSettings? = wrappers.firstOrNull { it.type == settings.type }?.wrapSwimlaneSettings(settings)
}
