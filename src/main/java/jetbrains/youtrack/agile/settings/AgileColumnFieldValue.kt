/*
 * REST-facing view of one field value attached to an agile board column, backed by an
 * XdAgileColumnFieldValue entity and gated by the parent column's access check. On update, a new
 * value copies its name and then reuses a column field of the same name from the parent's
 * available fields, falling back to newBundleValue. An existing value is updated in place, and its
 * name follows the new presentation only while the two still matched.
 */
package jetbrains.youtrack.agile.settings

import com.fasterxml.jackson.annotation.JsonIgnore

import jetbrains.charisma.customfields.plugin.categorizedFieldService
import jetbrains.charisma.main.entityDelegate
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdAgileColumnFieldValue
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.rest.RestPublic
import jetbrains.youtrack.gaprest.db.helpers.parent_many

@RestPublic
open class AgileColumnFieldValue : DatabaseAttributeValue(), Secured {
    override val xdEntity: XdAgileColumnFieldValue by entityDelegate()

    override var name: String? by string()
    override val isResolved: Boolean by readOnlyDelegate { xdEntity.isResolved }

    open val canUpdate: Boolean by readOnlyDelegate { xdEntity.isUpdateAccessible() }

    var column: AgileColumn? by parent_many(AgileColumn::fieldValues)

    /**
     * Resolved through categorizedFieldService from the entity's custom field; the `!!` throws
     * when no categorized field is found.
     */
    override val field: IField get() = categorizedFieldService.findCategorizedField(xdEntity.customField)!!

    @get:JsonIgnore
    override val agileEntity: XdAgile
        get() = xdEntity.column.agile

    /**
     * Requires column to be set; access simply mirrors the parent column.
     */
    override fun canAccess() = column!!.canAccess()

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        if (entity.isNew) {
            that as AgileColumnFieldValue
            apply(that, AgileColumnFieldValue::name)

            // a new bundle value is only created when the column offers no field with that name yet
            column!!.parent!!.availableColumnFields.firstOrNull { it.name == that.name } ?: newBundleValue(that)
        } else {
            val shouldUpdateName = name == presentation
            updateValue(that)
            if (shouldUpdateName && that.provides(AgileColumnFieldValue::presentation)) {
                name = (that as AgileColumnFieldValue).presentation
            }
        }
    }
}
