/*
 * Reports the id of the event type given at construction as this entity's event type, or null when
 * none was given.
 */
package jetbrains.youtrack.agile.sprint

import jetbrains.gap.resource.Entity
import jetbrains.youtrack.event.liveupdate.EventType
import jetbrains.youtrack.event.persistent.ITypedEvent

abstract class TypedEvent(val event: EventType? = null) : Entity(), ITypedEvent {
    override fun getEventType(): String? {
        return event?.id
    }
}
