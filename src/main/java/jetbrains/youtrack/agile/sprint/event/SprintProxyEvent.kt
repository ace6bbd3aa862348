package jetbrains.youtrack.agile.sprint.event

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.core.security.Operation
import kotlinx.dnq.toXd

/**
 * A sprint change as the activity stream shows it: the recorded event with only the sprints of
 * boards the user may read.
 */
class SprintProxyEvent(private val event: Event, val category: SprintCategory) : Event {
    override fun getParent(): Event = event

    override fun getMemberName(): String? = event.memberName

    override fun getAddedLinks(): Iterable<Entity> = event.addedLinks.filter { isReadable(it) }

    override fun getRemovedLinks(): Iterable<Entity> = event.removedLinks.filter { isReadable(it) }

    private fun isReadable(sprint: Entity): Boolean = sprint.toXd<XdSprint>().agile.isAccessible(Operation.READ)
}
