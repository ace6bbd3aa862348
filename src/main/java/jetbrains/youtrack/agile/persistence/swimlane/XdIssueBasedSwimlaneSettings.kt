/*
 * Keeps issue-based swimlane settings: a link to an enum-typed custom field plus a list of values
 * held as one delimited string. Creation turns the settings on, and every flush of enabled
 * settings checks the field type. The values produce a query that excludes them from the
 * swimlanes, and a sprint's reported issues give the swimlane ids.
 */
package jetbrains.youtrack.agile.persistence.swimlane

import jetbrains.charisma.customfields.complex.common.BundleCustomFieldType
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.plugin.categorizedFieldService
import jetbrains.charisma.main.isNotEmpty
import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.database.exceptions.UserConstraintValidationException
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.Localization
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.persistence.getReportedIssues
import jetbrains.youtrack.agile.settings.getValuePresentation
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.gaprest.db.util.asIterable
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdStringProp

class XdIssueBasedSwimlaneSettings(entity: Entity) : XdSwimlaneSettings(entity) {

    companion object : XdNaturalEntityType<XdIssueBasedSwimlaneSettings>("IssueBasedSwimlaneSettings", LegacyStoreContainer) {
        /**
         * Sets enabled before the caller's init, so init can still turn the settings off.
         */
        override fun new(init: XdIssueBasedSwimlaneSettings.() -> Unit) = super.new {
            enabled = true
            init()
        }
    }

    var field by xdLink1(XdCustomFieldPrototype, onTargetDelete = OnDeletePolicy.CASCADE)

    /**
     * Given list of predefined values
     */
    var values by xdStringProp()


    /**
     * for new cards
     */
    var defaultCardType by xdStringProp()

    override val filterFieldNullable get() = categorizedFieldService.findCategorizedField(field)

    override fun beforeFlush() {
        super.beforeFlush()
        // Only bundle-typed fields pass; disabled settings skip the check, so a non-bundle field
        // can stay while they are off.
        if(enabled && field.type !is BundleCustomFieldType) {
            throw ConstraintsValidationException(UserConstraintValidationException(Localization.fieldShouldHaveEnumType(),entity))
        }
    }

    /**
     * Disabled or empty settings give an empty query. With field presentation "Type" and values
     * A/B, the result is "Type:-{pA},-{pB}", where each p is the parent's presentation of that
     * value.
     */
    override val filterSwimlanesQuery: String get() {
        if(!enabled) return ""
        return stringValues
                .takeIf { it.isNotEmpty() }
                ?.joinToString(prefix = this.field.presentation + ":", separator = ",", transform = { "-{" + parent.getValuePresentation(filterField, it) + "}" })
                ?: ""
    }

    /**
     * Swimlane ids are the local entity ids of the sprint's reported issues, in the order that
     * call returns them.
     */
    override fun getSortedSwimlaneIds(sprint: XdSprint): Iterable<Long> {
        return sprint.getReportedIssues().asIterable().map { it.entityId.localId }
    }

    override val settingsLogic: SwimlaneSettingsLogic
        get() = IssueBasedSwimlanesLogic(this)

    /**
     * Reads and writes the slash-joined values property; writing an empty list stores null.
     */
    override var stringValues: Iterable<String>
        get() = values.toValues()
        set(value) {
            values = value.toValueString()
        }
}
