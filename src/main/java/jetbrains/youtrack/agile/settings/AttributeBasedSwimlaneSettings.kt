/*
 * Swimlane settings whose lanes are values of a filter field, stored as XdAttributeValue children.
 * updateFrom resolves the incoming field first. If values are supplied, it syncs them: existing
 * values are updated and new ones saved as children. If no values are supplied, the field changed
 * and the lane list is empty, it seeds lanes from the board's possible values.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.charisma.keyword.FilterField
import jetbrains.charisma.main.entityDelegate
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.applyCollection
import jetbrains.gap.resource.metadata.delegate
import jetbrains.youtrack.agile.persistence.getPossibleValues
import jetbrains.youtrack.agile.persistence.swimlane.XdAttributeBasedSwimlaneSettings
import jetbrains.youtrack.agile.persistence.swimlane.XdAttributeValue
import jetbrains.youtrack.api.rest.RestPublic
import jetbrains.youtrack.gaprest.db.helpers.child_many
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.gaprest.db.util.saveChild

@RestPublic
open class AttributeBasedSwimlaneSettings : SwimlaneSettings() {
    override val xdEntity: XdAttributeBasedSwimlaneSettings by entityDelegate()

    override var field: FilterField by delegate { SwimlaneFieldDelegate() }

    var values by child_many(SwimlaneEntityAttributeValue::class, XdAttributeBasedSwimlaneSettings::values)

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)

        that as AttributeBasedSwimlaneSettings

        // Captured before the field is applied so a change can be detected; it is null for new
        // entities, so new settings always count as changed.
        val oldField = if (entity.isNew) null else field

        apply(that, AttributeBasedSwimlaneSettings::field) { that.field.find() }

        if (that.provides(AttributeBasedSwimlaneSettings::values)) {
            applyCollection(that, AttributeBasedSwimlaneSettings::values) {
                it.values.map { value ->
                    if (value.provides(SwimlaneEntityAttributeValue::id)) {
                        value.find().apply { updateFrom(value) }
                    } else {
                        value.saveChild(this, XdAttributeValue::parent)
                    }
                }
            }

        } else if (oldField != field && values.isEmpty()) {
            // the field has changed: prefill the swimlanes with the first possible values
            val filterField = field.find()
            // Possible values are computed for the logged-in user and capped at ten, so 25
            // possible values yield 10 lanes.
            parent!!.xdEntity.getPossibleValues(filterField.baseField, xdLoggedInUser).take(10).forEach { value ->
                XdAttributeValue.new { name = value; parent = this@AttributeBasedSwimlaneSettings.xdEntity }
            }
        }
    }
}
