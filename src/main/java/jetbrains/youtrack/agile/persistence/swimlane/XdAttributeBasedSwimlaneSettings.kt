/*
 * Stores swimlane settings that split a board by one field, which is either a linked custom field
 * prototype or a predefined field named by a presentation string. The resolved filter field
 * decides which SwimlaneSettingsLogic drives the board. The swimlane values are child
 * XdAttributeValue entities whose names are kept in sync through stringValues. When the settings
 * are enabled, beforeFlush checks that exactly one field source is set and that its type is
 * allowed.
 */
package jetbrains.youtrack.agile.persistence.swimlane

import jetbrains.charisma.customfields.complex.common.SingleBundleFieldType
import jetbrains.charisma.customfields.complex.user.singleUserFieldType
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.plugin.categorizedFieldService
import jetbrains.charisma.customfields.simple.common.dateFieldType
import jetbrains.charisma.customfields.simple.common.dateTimeFieldType
import jetbrains.charisma.customfields.simple.date.ParserDateField
import jetbrains.charisma.keyword.predefinedFieldProject
import jetbrains.charisma.keyword.predefinedFieldService
import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.database.exceptions.UserConstraintValidationException
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.Localization
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdStringProp
import kotlinx.dnq.XdNaturalEntityType

class XdAttributeBasedSwimlaneSettings(entity: Entity) : XdSwimlaneSettings(entity) {
    companion object : XdNaturalEntityType<XdAttributeBasedSwimlaneSettings>("AttributeBasedSwimlaneSettings", LegacyStoreContainer) {
        /**
         * enabled is set before the caller's init runs, so init can still turn it off.
         */
        override fun new(init: XdAttributeBasedSwimlaneSettings.() -> Unit): XdAttributeBasedSwimlaneSettings {
            return super.new {
                enabled = true
                init()
            }
        }
    }

    /**
     * Deleting the referenced custom field prototype also deletes these settings.
     */
    var field by xdLink0_1(XdCustomFieldPrototype, onTargetDelete = OnDeletePolicy.CASCADE)

    var predefinedFieldPresentation by xdStringProp()

    /**
     * A linked custom field wins over the predefined one; if both are null, the !! on
     * predefinedFieldPresentation throws a NullPointerException.
     */
    override val filterFieldNullable: IField?
        get() {
            return this.field.let {
                if (it != null) {
                    categorizedFieldService.findCategorizedField(it)
                } else {
                    predefinedFieldService.findPredefinedField(predefinedFieldPresentation!!)
                }
            }
        }

    val values by xdChildren0_N(XdAttributeValue::parent)

    override fun getSortedSwimlaneIds(sprint: XdSprint): Iterable<Long> {
        // The sprint argument is not used; lanes are ordered by the local entity id, so values
        // with ids 7 and 3 come out as 3 then 7.
        return values.asSequence().map { it.entityId.localId }.sorted().asIterable()
    }

    override fun beforeFlush() {
        super.beforeFlush()

        // Disabled settings skip all field checks and may be flushed with no field at all.
        if (enabled) {
            if (predefinedFieldPresentation != null) {
                if (field != null) {
                    throw ConstraintsValidationException(UserConstraintValidationException("Can't have both predefined and custom fields", entity))
                }

                // A predefined field passes only if it is the project field or one of the instant
                // fields; any other predefined field is rejected.
                with(filterField) {
                    when {
                        this == predefinedFieldProject || predefinedFieldService.instantFields.contains(this) -> {
                        }
                        else -> throw ConstraintsValidationException(UserConstraintValidationException(Localization.wrongFieldType(), entity))
                    }
                }
            } else {
                val type = field?.type ?: throw ConstraintsValidationException(UserConstraintValidationException("No field selected", entity))
                // The allowed custom field types are single-value bundle types, single user, date
                // and date-time.
                if (!(type is SingleBundleFieldType || type == singleUserFieldType || type == dateFieldType || type == dateTimeFieldType)) {
                    throw ConstraintsValidationException(UserConstraintValidationException(Localization.wrongFieldType(), entity))
                }
            }
        }
    }

    override val filterSwimlanesQuery: String
        get() = ""

    override var stringValues: Iterable<String>
        get() {
            // Duplicate value names collapse into one entry.
            return values.asIterable().map { it.name }.distinct()
        }
        set(value) {
            // The input is turned into a set, so duplicate names are ignored. Values missing from
            // it are deleted first, and then names not yet present are created. For example, with
            // existing {A, B} and new {B, C}, A is deleted, B is kept and C is created.
            value.toSet().let { newValues ->
                values.asIterable().forEach {
                    if (!newValues.contains(it.name)) {
                        it.delete()
                    }
                }

                newValues.subtract(values.asIterable().map { it.name }).forEach {
                    XdAttributeValue.new {
                        name = it
                        parent = this@XdAttributeBasedSwimlaneSettings
                    }
                }
            }
        }

    /**
     * The order of checks matters: the project field is tested first, then the instant fields,
     * then custom date fields; anything else falls back to bundle logic.
     */
    override val settingsLogic: SwimlaneSettingsLogic get() {
        return with(filterField) {
            when {
                this == predefinedFieldProject -> ProjectBasedSettingsLogic(this@XdAttributeBasedSwimlaneSettings)
                predefinedFieldService.instantFields.contains(this) -> DatePredefinedFieldSettingsLogic(this@XdAttributeBasedSwimlaneSettings)
                this is ParserDateField -> DateCustomFieldSettingsLogic(this@XdAttributeBasedSwimlaneSettings)
                else -> BundleFieldSettingsLogic(this@XdAttributeBasedSwimlaneSettings)
            }
        }
    }
}
