/*
 * Declares a global feature flag, registered as a Spring service under an explicit bean name, that
 * controls card field customization on agile boards; it is marked internal and may be switched
 * off.
 */
package jetbrains.youtrack.agile.plugin

import jetbrains.charisma.maintenance.featureFlags.base.GlobalAbstractFeatureFlag
import org.springframework.stereotype.Service

@Service("customizableCardFieldsFeatureFlag")
class CustomizableCardFieldsFeatureFlag : GlobalAbstractFeatureFlag("jetbrains.youtrack.feature.customizableCardFields", true) {
    override fun isInternal() = true

    override fun canBeSwitchedOff() = true

    override fun getDisplayedName() = "Customizable card fields for agile board"

    override fun getDescription() = "Enables agile board card fields customization"
}
