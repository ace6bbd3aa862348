/*
 * Describes the Scrum type field as a single-value enum custom field under the predefined issue
 * type name, with Task as its default value. createBundle makes a named enum bundle holding one
 * localized element per ScrumTypes constant.
 */
package jetbrains.youtrack.agile.templates

import jetbrains.charisma.customfields.complex.enumeration.singleEnumFieldType
import jetbrains.charisma.customfields.persistence.fields.XdEnumField
import jetbrains.charisma.customfields.persistence.fields.XdEnumFieldsBundle
import jetbrains.charisma.customfields.plugin.XdCustomFieldType
import jetbrains.charisma.customfields.predefined.issueType
import org.springframework.stereotype.Service

@Service
class ScrumTypeField() : AgileField<XdEnumField> {

    override fun getDefaultValueName(): String = ScrumTypes.TASK.getName()

    override fun getFieldType(): XdCustomFieldType<*> = singleEnumFieldType

    override fun getFieldName(): String = issueType.nonLocalizedFieldName

    override fun createBundle(name: String): XdEnumFieldsBundle {
        return XdEnumFieldsBundle.new {
            this.name = name
            // Elements are added in the enum's declaration order: Bug, Epic, User Story, Task.
            ScrumTypes.values().forEach { type -> createLocalizedElement(this, type) }
        }
    }
}
