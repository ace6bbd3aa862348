/*
 * Plain holder implementing SprintSubscription, taking the output, sprint, nullable search and
 * sorting flag straight from its constructor.
 */
package jetbrains.youtrack.agile.sprint.liveupdate

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.eventSource.EventOutputContainer

class SprintSubscriptionImpl(override val output: EventOutputContainer, override val sprint: XdSprint,
                             override val search: Iterable<Entity>?, override val hasSorting: Boolean) : SprintSubscription
