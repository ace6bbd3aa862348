/*
 * Describes the Scrum state field as a single-state custom field under the predefined state name,
 * with Open as its default value. createBundle makes a named states bundle that holds one
 * localized element per ScrumStates constant.
 */
package jetbrains.youtrack.agile.templates

import jetbrains.charisma.customfields.complex.state.singleStateFieldType
import jetbrains.charisma.customfields.persistence.fields.XdState
import jetbrains.charisma.customfields.persistence.fields.XdStatesBundle
import jetbrains.charisma.customfields.plugin.XdCustomFieldType
import jetbrains.charisma.customfields.predefined.issueState
import org.springframework.stereotype.Service

@Service
class ScrumStateField : AgileField<XdState> {

    override fun getDefaultValueName(): String = ScrumStates.OPEN.getName()

    override fun getFieldType(): XdCustomFieldType<*> = singleStateFieldType

    override fun getFieldName(): String = issueState.nonLocalizedFieldName

    override fun createBundle(name: String): XdStatesBundle {
        return XdStatesBundle.new {
            this.name = name
            // Each element copies its constant's resolved flag, so only Done and Duplicate count
            // as resolved.
            ScrumStates.values().forEach { state ->
                createLocalizedElement(this, state).isResolved = state.isResolved
            }
        }
    }
}
