package jetbrains.youtrack.agile.templates

import jetbrains.charisma.customfields.complex.enumeration.singleEnumFieldType
import jetbrains.charisma.customfields.persistence.fields.XdEnumFieldsBundle
import jetbrains.charisma.customfields.plugin.XdCustomFieldType
import org.springframework.stereotype.Service

@Service
class KanbanStateField : AgileField {

    /**
     * New issues default to Ready to Pull rather than Blocked.
     */
    override val defaultValueName: String get() = KanbanStates.READY_TO_PULL.name

    override val fieldType: XdCustomFieldType<*> get() = singleEnumFieldType

    override val fieldName: String = "Kanban State"


    override fun createBundle(name: String): XdEnumFieldsBundle {
        return XdEnumFieldsBundle.new {
            this.name = name
            // Each element takes its color index from the enum constant.
            KanbanStates.values().forEach { s -> createLocalizedElement(s).colorIndex = s.colorIndex }
        }
    }
}
