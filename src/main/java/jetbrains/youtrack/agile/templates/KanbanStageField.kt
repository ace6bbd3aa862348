package jetbrains.youtrack.agile.templates

import jetbrains.charisma.customfields.complex.state.singleStateFieldType
import jetbrains.charisma.customfields.persistence.fields.XdStatesBundle
import jetbrains.charisma.customfields.plugin.XdCustomFieldType
import org.springframework.stereotype.Service

@Service
class KanbanStageField : AgileField {

    /**
     * New issues start in the Backlog stage, named after the enum constant.
     */
    override val defaultValueName: String get() = KanbanStages.BACKLOG.name

    override val fieldType: XdCustomFieldType<*> get() = singleStateFieldType

    override val fieldName: String get() = "Stage"

    override fun createBundle(name: String): XdStatesBundle {
        return XdStatesBundle.new {
            this.name = name
            // Creates one element per stage in enum declaration order. Only stages flagged
            // isResolved mark issues resolved.
            KanbanStages.values().forEach { s -> createLocalizedElement(s).isResolved = s.isResolved }
        }
    }
}
