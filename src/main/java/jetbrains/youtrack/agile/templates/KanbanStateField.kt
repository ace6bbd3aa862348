/*
 * Defines the "Kanban State" single-enum field with Ready to pull as its default. Its bundle holds
 * one localized value for each KanbanStates constant, carrying that constant's color index, and
 * the kanban board colors its cards by this field.
 */
package jetbrains.youtrack.agile.templates

import jetbrains.charisma.customfields.complex.enumeration.singleEnumFieldType
import jetbrains.charisma.customfields.persistence.fields.XdEnumField
import jetbrains.charisma.customfields.persistence.fields.XdEnumFieldsBundle
import jetbrains.charisma.customfields.plugin.XdCustomFieldType
import org.springframework.stereotype.Service

@Service
class KanbanStateField : AgileField<XdEnumField> {

    override fun getDefaultValueName(): String = KanbanStates.READY_TO_PULL.getName()

    override fun getFieldType(): XdCustomFieldType<*> = singleEnumFieldType

    override fun getFieldName(): String = "Kanban State"


    override fun createBundle(name: String): XdEnumFieldsBundle {
        return XdEnumFieldsBundle.new {
            this.name = name
            // Each created element takes colorIndex straight from its enum constant.
            KanbanStates.values().forEach { s -> createLocalizedElement(this, s).colorIndex = s.colorIndex }
        }
    }
}
