/*
 * Presents a sprint-link change on an event as a REST activity item, wrapping each added or
 * removed linked entity as a Sprint. Its id is the base id, extended with "-" and the agile's id
 * when the enclosing SprintEvent is marked ambiguous.
 */
package jetbrains.youtrack.agile.sprint.event

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.sprint.Sprint
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.rest.RestPublic
import jetbrains.youtrack.event.gaprest.impl.MultiValueActivityItem
import jetbrains.youtrack.event.rollback.debugInfo
import jetbrains.youtrack.gaprest.db.XodusDatabase

@RestPublic
open class SprintActivityItem(event: Event? = null) : MultiValueActivityItem<Sprint>(event) {
    override fun wrapLink(linkedEntity: Entity): Sprint =
        XodusDatabase.wrap(Sprint::class.java, linkedEntity)

    override fun getRemoved(): List<Sprint> = event.getRemovedLinks().map(::wrapLink)

    override fun getAdded(): List<Sprint> = event.getAddedLinks().map(::wrapLink)

    override fun getId(): String {
        val sprintEvent = findSprintEvent(event)
        if (sprintEvent.ambiguous) {
            return super.getId() + '-' + sprintEvent.agile!!.toIdString()
        }
        return super.getId()
    }

    /**
     * Climbs the parent chain to the nearest SprintEvent. An event with no SprintEvent ancestor
     * raises IllegalArgumentException, so getId needs one to exist.
     */
    private fun findSprintEvent(event: Event): SprintEvent = when (val parent = event.parent) {
        is SprintEvent -> parent
        null -> throw IllegalArgumentException("Incorrect wrapping of event ${this.event.debugInfo}")
        else -> findSprintEvent(parent)
    }
}
