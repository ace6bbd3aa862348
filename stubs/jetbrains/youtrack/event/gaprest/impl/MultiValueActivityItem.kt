// Stand-in for the host: an activity item of a link change, with the linked entities added and removed.
package jetbrains.youtrack.event.gaprest.impl

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.event.rollback.NonPropertyEvent

/** [event] may be null only for an item that is not read (e.g. one made for its type). */
abstract class MultiValueActivityItem<T>(private val source: Event?) {
    val event: Event get() = source ?: throw IllegalStateException("${javaClass.simpleName} has no event")

    abstract fun wrapLink(linkedEntity: Entity): T
    abstract fun getAdded(): List<T>
    abstract fun getRemoved(): List<T>

    /** The id of the recorded change that the event (or its nearest recorded parent) stands for. */
    open fun getId(): String {
        var e: Event? = event
        while (e != null && e !is NonPropertyEvent) e = e.parent
        return (e as? NonPropertyEvent)?.pEvent?.xdId ?: event.memberName.orEmpty()
    }
}
