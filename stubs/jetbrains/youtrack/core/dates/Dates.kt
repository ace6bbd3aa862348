// Stand-in for the host: the start and the end of a day in a time zone.
package jetbrains.youtrack.core.dates

import org.joda.time.DateTime
import org.joda.time.DateTimeZone

fun getDateStartInTimezone(time: Long, zone: DateTimeZone): Long = DateTime(time, zone).withTimeAtStartOfDay().millis

fun getDateFinishInTimezone(time: Long, zone: DateTimeZone): Long = DateTime(time, zone).withTimeAtStartOfDay().plusDays(1).millis - 1
