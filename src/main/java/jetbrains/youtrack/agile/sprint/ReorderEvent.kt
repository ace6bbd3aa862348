/*
 * Typed event carrying reorder pairs; reading id throws when the event type is null.
 */
package jetbrains.youtrack.agile.sprint

import jetbrains.youtrack.event.liveupdate.EventType

open class ReorderEvent(eventType: EventType? = null, val reorders: List<ReorderPair> = mutableListOf()): TypedEvent(eventType) {
  override val id get() = eventType!!
}
