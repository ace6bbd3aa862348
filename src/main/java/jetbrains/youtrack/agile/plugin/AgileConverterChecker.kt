/*
 * Blocks a custom field type conversion, with a localized LogicException, when an agile board
 * depends on the field in a way the target type cannot serve. The first check covers a field used
 * as a swimlane attribute. The next two run only for non-bundle targets and cover a board's state
 * prototype and its sprint sync field. The first matching check throws. If none matches, the
 * method returns and the conversion may go ahead.
 */
package jetbrains.youtrack.agile.plugin

import jetbrains.charisma.customfields.complex.common.ConverterCheckers.AssertChecker
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.plugin.XdCustomFieldType
import jetbrains.charisma.customfields.simple.common.stringFieldType
import jetbrains.mps.webr.runtime.templateComponent.LogicException
import jetbrains.youtrack.agile.Localization
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.swimlane.XdAttributeBasedSwimlaneSettings
import jetbrains.youtrack.api.l10n.localizer
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import org.springframework.stereotype.Component

@Component
class AgileConverterChecker : AssertChecker {
    override fun assertCanConvert(prototype: XdCustomFieldPrototype, toType: XdCustomFieldType<*>) {
        // Only the first swimlane settings entry that uses this prototype is looked up, and its
        // board's name goes into the message.
        val attributeBasedSwimlaneSetting = XdAttributeBasedSwimlaneSettings.query(XdAttributeBasedSwimlaneSettings::field eq prototype).firstOrNull()
        val agile = attributeBasedSwimlaneSetting?.parent
        // Example: a swimlane field converted to a multi-value type, or to the string type,
        // throws. A single-value bundle target passes this check.
        if (agile != null && (toType.isMultiValue || toType == stringFieldType)) {
            throw LogicException(Localization.cantConvertBecauseOfSwimlanes(agile.name))
        }

        // Bundle targets skip both checks below, so a state or sprint sync field can still change
        // between bundle types.
        if (!toType.isBundleType) {
            val statePrototypeAgile = XdAgile.query(XdAgile::statePrototype eq prototype).firstOrNull()
            if (statePrototypeAgile != null) {
                throw LogicException(Localization.cantConvertBecauseOfStatePrototype(statePrototypeAgile.name))
            }

            val syncAgile = XdAgile.query(XdAgile::sprintSyncField eq prototype).firstOrNull()
            if (syncAgile != null) {
                throw LogicException(localizer.localizedMsg("AgileConverterChecker.field_used_for_sprint", syncAgile.name))
            }
        }
    }
}
