/*
 * Holds one swimlane value as text under attribute-based swimlane settings, and converts between
 * that text and live field values through the parent's field.
 */
package jetbrains.youtrack.agile.persistence.swimlane

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.customfields.DetalizationLevel
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.issue.XdProject
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredStringProp

/**
 * name: text presentation of value
 * parent: settings
 */
class XdAttributeValue(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdAttributeValue>("AttributeValue", LegacyStoreContainer)

    var parent: XdAttributeBasedSwimlaneSettings by xdParent(XdAttributeBasedSwimlaneSettings::values)
    var name by xdRequiredStringProp()

    /**
     * True only when the parent's filter field renders the value, unlocalized and in primitive
     * form, to exactly this name; if there is no renderer, the result is false.
     */
    fun matches(value: Any?): Boolean {
        return parent.filterField.valueRenderer?.render(value, DetalizationLevel.PRIMITIVE_NO_LOCALIZATION) == name
    }

    /**
     * Parses the stored name back into a value through the project's custom field; returns null
     * when the field or its project binding is absent.
     */
    fun getValueForProject(project: XdProject): Any? {
        return parent.field?.getProjectCustomField(project)?.createValueFromString(name)
    }
}
