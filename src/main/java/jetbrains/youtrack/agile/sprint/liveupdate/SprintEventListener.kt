/*
 * Keeps one sprint's live-update subscriptions, grouped per user, and pushes server-sent events to
 * them. New subscriptions are written into a persistent 23-tree map under a ReentrantLock. Every
 * sending method iterates a read snapshot of that map and passes each chunk to a
 * SubscriptionsQueue built over the same map and lock. Issue changes go through doWriteForIssue,
 * which compares the user's current read access with access under the old project, groups and
 * users to choose between a normal event and a hide event. Reorders, single-user issue messages
 * and pings walk the same snapshot, and close shuts every subscription's output.
 */
package jetbrains.youtrack.agile.sprint.liveupdate

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

import jetbrains.charisma.persistent.Issue
import jetbrains.exodus.core.dataStructures.persistent.Persistent23TreeMap
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.youtrack.agile.sprint.ReorderPair
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.event.liveupdate.EntityWrapper
import jetbrains.youtrack.event.liveupdate.SubscriptionsQueue
import jetbrains.youtrack.event.liveupdate.assertStores
import jetbrains.youtrack.event.liveupdate.canReadIssue
import jetbrains.youtrack.event.liveupdate.get
import jetbrains.youtrack.event.liveupdate.getWrapped
import jetbrains.youtrack.event.liveupdate.toTransientEntity
import jetbrains.youtrack.event.persistent.PingHandler
import jetbrains.youtrack.gaprest.transientEntityStore

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.toXd

import org.glassfish.jersey.media.sse.OutboundEvent

class SprintEventListener(val container: SprintListenerContainer, val sprint: Entity, val agile: TransientEntity) : jetbrains.youtrack.event.persistent.PingHandler {
    /**
     * Readers take a beginRead snapshot without the lock, so iteration is not disturbed by a
     * concurrent addSubscription.
     */
    val map: Persistent23TreeMap<EntityWrapper, List<SprintSubscription>> = Persistent23TreeMap()
    private val lock = ReentrantLock()

    fun addSubscription(user: TransientEntity, subscription: SprintSubscription) {
        assertStores(sprint, user)

        // The lock serialises writers, so two concurrent additions for the same user cannot
        // overwrite each other's list.
        lock.withLock {
            val mutableMap = map.beginWrite()
            val subscriptions = mutableMap[user]
            // A new list is stored rather than the old one mutated, so snapshots already held by
            // readers stay unchanged; for example, a user holding [a] who adds b ends up with [a,
            // b].
            mutableMap.put(user.getWrapped(), subscriptions?.plus(subscription) ?: listOf(subscription))
            // endWrite commits the new version, so later beginRead calls see the added
            // subscription.
            mutableMap.endWrite()
        }
    }

    /**
     * Only subscriptions without their own sorting receive the reorder, and only if the user can
     * read every moved issue and every non-null leading issue in the list; an empty list passes
     * the check, so every unsorted subscription gets the event.
     */
    fun writeReorder(list: List<ReorderPair>, createChunk: (SprintSubscription) -> OutboundEvent) {
        SubscriptionsQueue(map, lock).use { queue ->
            map.beginRead().forEach { entry ->
                val user = entry.key.entity

                entry.value.forEach {
                    if (!it.hasSorting) {
                        if (list.all {
                                    val leading = it.leading
                                    val accessible = leading == null || user.canReadOrder(leading)
                                    // Each pair is expected to carry a non-null moved entity.
                                    accessible && user.canReadOrder(it.moved!!)
                                }) {

                            queue.doHandleSubscription(sprint, createChunk(it), it, user)
                        }
                    }
                }
            }
        }
    }

    fun writeForIssue(issue: Issue,
                      oldProject: EntityId? = null,
                      oldGroups: Iterable<EntityId>? = null,
                      oldUsers: Iterable<EntityId>? = null,
                      createChunk: (search: Iterable<Entity>?, subscription: SprintSubscription, hide: Boolean) -> OutboundEvent) {
        doWriteForIssue(issue, oldProject, oldGroups, oldUsers) { queue, subscription, user, hide ->
            // the chunk is built on behalf of the subscribed user
            val manager = principalManager
            // The principal is set only while the chunk is built, and the finally block unsets it
            // even if createChunk throws.
            val chunk = try {
                manager.setTemporaryServerPrincipal(user)
                createChunk(subscription.search, subscription, hide)
            } finally {
                manager.unsetTemporaryServerPrincipal()
            }

            queue.doHandleSubscription(sprint, chunk, subscription, user)
        }
    }

    fun writeForIssueMany(issue: Issue,
                          oldProject: EntityId? = null,
                          oldGroups: Iterable<EntityId>? = null,
                          oldUsers: Iterable<EntityId>? = null,
                          createChunk: (search: Iterable<Entity>?, subscription: SprintSubscription, hide: Boolean) -> Iterable<OutboundEvent>) {
        doWriteForIssue(issue, oldProject, oldGroups, oldUsers) { queue, subscription, user, hide ->
            // the chunks are built on behalf of the subscribed user
            val manager = principalManager
            // Same principal handling as writeForIssue, but every returned chunk is queued
            // separately, in the order createChunk produced them.
            val chunks = try {
                manager.setTemporaryServerPrincipal(user)
                createChunk(subscription.search, subscription, hide)
            } finally {
                manager.unsetTemporaryServerPrincipal()
            }

            chunks.forEach {
                queue.doHandleSubscription(sprint, it, subscription, user)
            }
        }
    }

    fun doWriteForIssue(issue: Issue,
                        oldProject: EntityId? = null,
                        oldGroups: Iterable<EntityId>? = null,
                        oldUsers: Iterable<EntityId>? = null,
                        queueEvents: (SubscriptionsQueue<SprintSubscription>, subscription: SprintSubscription, user: TransientEntity, hide: Boolean) -> Unit) {

        // Each old-state getter is a lambda, so the old entities are loaded only if isAccessible
        // invokes it; a null old value gives a null getter.
        val oldProjectGetter: (() -> XdProject)? = oldProject?.let { { toTransientEntity(it, transientEntityStore).toXd<XdProject>() } }
        val oldGroupsGetter: (() -> XdQuery<XdUserGroup>)? = oldGroups?.let { { oldGroups.asSequence().map { toTransientEntity(it, transientEntityStore) }.asIterable().asQuery(XdUserGroup) } }
        val oldUsersGetter: (() -> XdQuery<XdUser>)? = oldUsers?.let { { oldUsers.asSequence().map { toTransientEntity(it, transientEntityStore) }.asIterable().asQuery(XdUser) } }

        SubscriptionsQueue(map, lock).use { queue ->
            map.beginRead().forEach { entry ->
                val user = entry.key.entity
                val canRead = user.canReadIssue(issue.entity)
                // a user who could read the issue before the change but can't now gets a hide event
                val hide = !canRead && issue.xdEntity.isAccessible(Operation.READ, user.toXd(), oldGroupsGetter, oldUsersGetter, oldProjectGetter)

                // Users who can read the issue neither now nor under the old state receive
                // nothing.
                if (canRead || hide) {
                    entry.value.forEach {
                        queueEvents(queue, it, user, hide)
                    }
                }
            }
        }
    }

    /**
     * Sends to one user's subscriptions only, returning them when events were queued and null when
     * the user has no entry, an empty list or no read access to the issue.
     */
    fun writeIssueMsg(issue: Issue, user: TransientEntity, createChunk: (SprintSubscription, Boolean) -> OutboundEvent): List<SprintSubscription>? {
        SubscriptionsQueue(map, lock).use { queue ->
            map.beginRead()[user]?.let { subscriptions ->
                if (subscriptions.isNotEmpty() && user.canReadIssue(issue.entity)) {
                    subscriptions.forEach { subscription ->
                        queue.doHandleSubscription(sprint, doCreateChunk(subscription, issue, createChunk), subscription, user)
                    }
                    // Returning from inside use still closes the queue first.
                    return subscriptions
                }
            }
        }

        return null
    }

    /**
     * Queues a ping for every subscription of every user in the current snapshot.
     */
    override fun handlePing() {
        SubscriptionsQueue(map, lock).use { queue ->
            map.beginRead().forEach { entry ->
                val user = entry.key.entity
                entry.value.forEach { subscription ->
                    queue.doHandlePing(sprint, subscription, user)
                }
            }
        }
    }

    private fun doCreateChunk(subscription: SprintSubscription, issue: Issue, createChunk: (SprintSubscription, Boolean) -> OutboundEvent)
            = createChunk(subscription, subscription.search?.contains(issue.entity) ?: true)

    /**
     * Closes every output without taking the lock and without removing any entries from the map.
     */
    internal fun close() {
        map.beginRead().forEach { entry ->
            entry.value.forEach { subscription ->
                subscription.output.close()
            }
        }
    }
}
