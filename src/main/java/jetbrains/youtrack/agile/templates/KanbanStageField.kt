/*
 * Defines the "Stage" custom field as a single-state field whose default value is Backlog. Its
 * bundle holds one localized value for each KanbanStages constant, and the constant's resolved
 * flag is copied onto that value.
 */
package jetbrains.youtrack.agile.templates

import jetbrains.charisma.customfields.complex.state.singleStateFieldType
import jetbrains.charisma.customfields.persistence.fields.XdState
import jetbrains.charisma.customfields.persistence.fields.XdStatesBundle
import jetbrains.charisma.customfields.plugin.XdCustomFieldType
import org.springframework.stereotype.Service

@Service
class KanbanStageField : AgileField<XdState> {

    /**
     * New issues start in the Backlog stage, named in the default locale.
     */
    override fun getDefaultValueName(): String = KanbanStages.BACKLOG.getName()

    override fun getFieldType(): XdCustomFieldType<*> = singleStateFieldType

    override fun getFieldName(): String = "Stage"

    /**
     * Values are created in enum order, so DONE is the only value marked resolved.
     */
    override fun createBundle(name: String): XdStatesBundle {
        return XdStatesBundle.new {
            this.name = name
            KanbanStages.values().forEach { s -> createLocalizedElement(this, s).isResolved = s.isResolved }
        }
    }
}
