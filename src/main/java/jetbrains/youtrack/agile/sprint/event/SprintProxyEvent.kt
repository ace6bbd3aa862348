package jetbrains.youtrack.agile.sprint.event

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.event.rollback.NonPropertyEvent
import kotlinx.dnq.toXd

/**
 * A sprint change as the activity stream shows it: the recorded event split into a [SprintEvent]
 * per board, with only the sprints of boards the user may read. A change on several boards is
 * ambiguous; the first board's event is the parent.
 */
class SprintProxyEvent(private val event: Event, val category: SprintCategory) : Event {
    private val sprintEvents: List<SprintEvent> by lazy(LazyThreadSafetyMode.NONE) {
        val pEvent = (event as NonPropertyEvent).pEvent
        val added = event.addedLinks.filter { isReadable(it) }
        val removed = event.removedLinks.filter { isReadable(it) }
        val agiles = (added + removed).map { agileOf(it) }.distinct()
        agiles.map { agile ->
            SprintEvent(pEvent, agile, event.memberName, agiles.size > 1).apply {
                this.added = added.filter { agileOf(it) == agile }
                this.removed = removed.filter { agileOf(it) == agile }
            }
        }.ifEmpty { listOf(SprintEvent(pEvent, null, event.memberName)) }
    }

    override fun getParent(): Event = sprintEvents.first()

    override fun getMemberName(): String? = event.memberName

    override fun getAddedLinks(): Iterable<Entity> = sprintEvents.flatMap { it.added }

    override fun getRemovedLinks(): Iterable<Entity> = sprintEvents.flatMap { it.removed }

    private fun agileOf(sprint: Entity): Entity = sprint.toXd<XdSprint>().agile.entity

    private fun isReadable(sprint: Entity): Boolean = sprint.toXd<XdSprint>().agile.isAccessible(Operation.READ)
}
