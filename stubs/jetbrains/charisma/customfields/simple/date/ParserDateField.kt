// Stand-in for the host: date custom fields in searches, searched by day.
package jetbrains.charisma.customfields.simple.date

import jetbrains.charisma.customfields.complex.common.parser.CategorizedCustomField
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.parser.filter.EntityFieldValue
import jetbrains.youtrack.api.context.IContext
import jetbrains.youtrack.api.parser.DateGrouping
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

/** A date field: its values are times in milliseconds, searched by day (`2024-05-31`, UTC). */
class ParserDateField(prototype: XdCustomFieldPrototype) : CategorizedCustomField(prototype) {
    override fun parseValues(name: String): List<IFieldValue<*>> = super.parseValues(name).filter { it !is EntityFieldValue<*> } + listOfNotNull(DateRangeValue.parse(name))

    override fun acceptsFieldValue(context: IContext, activity: IContext.Activity, projects: Iterable<XdProject>, value: IFieldValue<*>) =
        value is DateRangeValue || super.acceptsFieldValue(context, activity, projects, value)

    override fun getValues(issue: XdIssue, me: XdUser, group: DateGrouping?): Iterable<IFieldValue<*>> =
        prototype.getValues(issue).filterIsInstance<Long>().map { DateRangeValue.at(it) }

    override fun matchesIssue(issue: XdIssue, value: IFieldValue<*>?, context: IContext, me: XdUser): Boolean? =
        if (value is DateRangeValue) prototype.getValues(issue).any { it is Long && it in value } else super.matchesIssue(issue, value, context, me)
}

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
