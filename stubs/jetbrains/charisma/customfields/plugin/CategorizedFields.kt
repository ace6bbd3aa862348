// Stand-in for the host: the search field of each custom field.
package jetbrains.charisma.customfields.plugin

import jetbrains.charisma.customfields.complex.common.parser.CategorizedCustomField
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.simple.common.dateFieldType
import jetbrains.charisma.customfields.simple.common.dateTimeFieldType
import jetbrains.charisma.customfields.simple.date.ParserDateField

object CategorizedFieldService {
    /** The field of [prototype]: a date field for the date types. */
    fun findCategorizedField(prototype: XdCustomFieldPrototype?): CategorizedCustomField? = when (prototype?.type) {
        null -> null
        dateFieldType, dateTimeFieldType -> ParserDateField(prototype)
        else -> CategorizedCustomField(prototype)
    }
}

val categorizedFieldService = CategorizedFieldService
