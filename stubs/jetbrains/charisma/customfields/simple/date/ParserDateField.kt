// Stand-in for the host: date custom fields in searches, and a day as a searched value.
package jetbrains.charisma.customfields.simple.date

import jetbrains.charisma.customfields.complex.common.parser.CategorizedCustomField
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.parser.filter.EntityFieldValue
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

/** A date field: its values are times in milliseconds. */
class ParserDateField(prototype: XdCustomFieldPrototype) : CategorizedCustomField(prototype)

/** The times from [fieldValue] (inclusive) to [until] (exclusive), named as a day. */
class DateRangeValue(from: Long, val until: Long, name: String) : EntityFieldValue<Long>(from, name, name, 0) {
    operator fun contains(time: Long) = time >= fieldValue && time < until

    override fun equals(other: Any?) = other is DateRangeValue && other.fieldValue == fieldValue && other.until == until
    override fun hashCode() = fieldValue.hashCode()

    companion object {
        /** The day `yyyy-MM-dd` (UTC); null for other text. */
        fun parse(text: String): DateRangeValue? = runCatching { LocalDate.parse(text) }.getOrNull()?.let { day ->
            val start = day.atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli()
            DateRangeValue(start, start + 24 * 60 * 60 * 1000, text)
        }

        /** One moment. */
        fun at(time: Long) = DateRangeValue(time, time + 1, Instant.ofEpochMilli(time).atZone(ZoneOffset.UTC).toLocalDate().toString())
    }
}
