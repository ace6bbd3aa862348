/*
 * Defines a typed event holding an issue that is left out of JSON output, whose id serves as the
 * event id.
 */
package jetbrains.youtrack.agile.sprint

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.charisma.persistent.Issue
import jetbrains.youtrack.event.liveupdate.EventType

open class BacklogHideEvent(@get:JsonIgnore val issue: Issue? = null, eventType: EventType? = null) : TypedEvent(eventType) {
    override val id: String
        get() = issue!!.id
}
