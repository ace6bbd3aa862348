/*
 * Subscription bound to one sprint; search defaults to null, and hasSorting must always be
 * provided.
 */
package jetbrains.youtrack.agile.sprint.liveupdate

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.event.liveupdate.Subscription

interface SprintSubscription : Subscription {
    val sprint: XdSprint

    val search: Iterable<Entity>?
        get() = null

    val hasSorting: Boolean
}
