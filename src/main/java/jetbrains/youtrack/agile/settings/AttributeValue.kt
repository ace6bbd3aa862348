/*
 * Turns a stored attribute value name into display text for an agile board. For a predefined
 * filter field it finds a board project by short name. Otherwise it resolves the name to a real
 * field value and renders it, falling back to the raw name. A prototype field is resolved by
 * asking each board project's own copy of the field to parse the name.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.keyword.FilterField
import jetbrains.charisma.keyword.PredefinedFilterField
import jetbrains.charisma.keyword.predefinedFieldProject
import jetbrains.exodus.query.PropertyEqual
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.api.customfields.DetalizationLevel
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.core.persistent.ProjectImpl
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.toXd

/**
 * A predefined field is matched against the board's projects by shortName and shown by project
 * name, or "Unknown" if none matches; any other field needs a non-null name, since name!! throws
 * on null.
 */
fun AttributeValue.predefinedFieldAwarePresentation(agile: XdAgile, filterField: FilterField): String = (
        if (filterField is PredefinedFilterField)
            agile.projects.firstOrNull(PropertyEqual("shortName", name))?.name ?: "Unknown"
        else
            agile.getValuePresentation(field, name!!))

fun XdAgile.getValuePresentation(field: IField, valueName: String): String =
        getFieldValueByName(field, valueName)?.let { value ->
            field.valueRenderer?.render(value, if (value is XdUser) {
                DetalizationLevel.FULL
            } else {
                DetalizationLevel.PRIMITIVE
            })
        } ?: valueName

fun XdAgile.getFieldValueByName(field: IField, valueName: String): Any? {
    return when {
        field.isPrototyped -> field.customFieldPrototype?.toXd<XdCustomFieldPrototype>()?.let { getFieldValueByName(it, valueName) }
        // The project field is looked up among all projects through ProjectImpl.findProject, not
        // only among the board's projects.
        field == predefinedFieldProject -> ProjectImpl.findProject(valueName)?.toXd()
        else -> null
    }
}

fun XdAgile.getFieldValueByName(prototype: XdCustomFieldPrototype, valueName: String): Any? {
    projects.asSequence().forEach { xdProject ->
        val projectCustomField = prototype.getProjectCustomField(xdProject)
        // Projects are tried in sequence order, and the first project whose field accepts the
        // string and yields a non-null value decides the result.
        if (projectCustomField?.canSetValueString(valueName) == true) {
            val value = projectCustomField.createValueFromString(valueName)
            if (value != null) {
                return value
            }
        }
    }
    return null
}
