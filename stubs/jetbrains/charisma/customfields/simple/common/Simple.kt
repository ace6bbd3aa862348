// Stand-in for the host: the plain-value field types (strings, numbers, periods in minutes, dates).
package jetbrains.charisma.customfields.simple.common

import jetbrains.charisma.customfields.common.PeriodFieldTypeExt
import jetbrains.charisma.customfields.persistence.XdAbstractCustomFieldPrototype
import jetbrains.charisma.customfields.plugin.SimpleFieldType
import jetbrains.charisma.customfields.plugin.XdCustomFieldType
import jetbrains.youtrack.core.persistent.issue.XdIssue

internal object StringFieldType : SimpleFieldType<String>("string", { it })
internal object IntegerFieldType : SimpleFieldType<Int>("integer", { it.toIntOrNull() }) {
    override val isEstimationType get() = true
}
internal object FloatFieldType : SimpleFieldType<Float>("float", { it.toFloatOrNull() }) {
    override val isEstimationType get() = true
}
internal object DateFieldType : SimpleFieldType<Long>("date", { it.toLongOrNull() })
internal object DateTimeFieldType : SimpleFieldType<Long>("date and time", { it.toLongOrNull() })

/** Periods are kept in minutes; "1d 2h 30m" style text is read with 8-hour days and 5-day weeks. */
internal object PeriodFieldType : SimpleFieldType<Int>("period", ::parsePeriod), PeriodFieldTypeExt {
    override val isEstimationType get() = true

    override fun getValueInMinutes(issue: XdIssue, prototype: XdAbstractCustomFieldPrototype): Int? =
        getValue(issue.entity, prototype.entity) as Int?
}

/**
 * Weeks of 5 days and days of 8 hours are fixed in this stub, while YouTrack reads both from its
 * time tracking settings.
 */
private fun parsePeriod(text: String): Int? {
    text.toIntOrNull()?.let { return it }
    val parts = Regex("(\\d+)\\s*([wdhm])").findAll(text.lowercase()).toList()
    if (parts.isEmpty()) return null
    return parts.sumOf { m ->
        val n = m.groupValues[1].toInt()
        when (m.groupValues[2]) { "w" -> n * 5 * 8 * 60; "d" -> n * 8 * 60; "h" -> n * 60; else -> n }
    }
}

val stringFieldType: XdCustomFieldType<*> get() = StringFieldType
val integerFieldType: XdCustomFieldType<*> get() = IntegerFieldType
val floatFieldType: XdCustomFieldType<*> get() = FloatFieldType
val periodFieldType: XdCustomFieldType<*> get() = PeriodFieldType
val dateFieldType: XdCustomFieldType<*> get() = DateFieldType
val dateTimeFieldType: XdCustomFieldType<*> get() = DateTimeFieldType
val periodFieldTypeExt: PeriodFieldTypeExt get() = PeriodFieldType
