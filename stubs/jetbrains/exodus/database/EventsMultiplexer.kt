// Stand-in for the host's persistence library: hands a flush's changes to the listeners of each entity type.
package jetbrains.exodus.database

import com.jetbrains.teamsys.dnq.database.TransientEntityImpl
import com.jetbrains.teamsys.dnq.database.TransientSessionImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.QueryEngine
import java.util.concurrent.CopyOnWriteArrayList

open class EventsMultiplexer(store: TransientEntityStore) : IEventsMultiplexer, StoreListener {
    private val listeners = CopyOnWriteArrayList<Pair<String, IEntityListener<Entity>>>()

    init {
        store.listeners.add(this)
    }

    @Suppress("UNCHECKED_CAST")
    override fun addListener(entityType: String, listener: IEntityListener<*>) {
        listeners.add(entityType to listener as IEntityListener<Entity>)
    }

    override fun removeListener(entityType: String, listener: IEntityListener<*>) {
        listeners.removeIf { it.first == entityType && it.second === listener }
    }

    private fun forEach(entity: Entity, call: (IEntityListener<Entity>) -> Unit) =
        listeners.filter { entity.type in QueryEngine.subtypes(it.first) }.forEach { call(it.second) }

    private fun old(entity: Entity) = (entity as TransientEntityImpl).oldView

    override fun beforeConstraints(session: TransientSessionImpl, changes: StoreChanges) {
        changes.added.forEach { e -> forEach(e) { it.addedSyncBeforeConstraints(e) } }
        changes.updated.forEach { e -> forEach(e) { it.updatedSyncBeforeConstraints(old(e), e) } }
        changes.removed.forEach { e -> forEach(e) { it.removedSyncBeforeConstraints(e) } }
    }

    /**
     * Only listeners' synchronous hooks run, and they run inside the flushing transaction. The
     * library's multiplexer also queues asynchronous events for a background job processor; this
     * stub never does that.
     */
    override fun afterFlush(session: TransientSessionImpl, changes: StoreChanges) {
        changes.added.forEach { e -> forEach(e) { it.addedSync(e) } }
        changes.updated.forEach { e -> forEach(e) { it.updatedSync(old(e), e) } }
        changes.removed.forEach { e -> forEach(e) { it.removedSync(e) } }
    }
}
