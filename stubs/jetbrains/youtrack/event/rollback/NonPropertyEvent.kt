// Stand-in for the host: a recorded link change seen as an activity-stream event.
package jetbrains.youtrack.event.rollback

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.event.persistent.XdAbstractEvent

open class NonPropertyEvent(val pEvent: XdAbstractEvent) : Event {
    override fun getParent(): Event? = null
    override fun getMemberName(): String = pEvent.memberName.orEmpty()
    override fun getAddedLinks(): Iterable<Entity> = pEvent.addedLinks
    override fun getRemovedLinks(): Iterable<Entity> = pEvent.removedLinks
}

/** The event and its parents, for messages. */
val Event.debugInfo: String
    get() = "${javaClass.simpleName}(member=$memberName, added=${addedLinks.toList()}, removed=${removedLinks.toList()}" +
        (parent?.let { ", parent=${it.debugInfo}" } ?: "") + ")"
