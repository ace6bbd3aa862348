// Stand-in for the host's persistence library: the in-memory entity store. Nothing is kept on disk.
package jetbrains.exodus.database

import com.jetbrains.teamsys.dnq.database.EntityData
import com.jetbrains.teamsys.dnq.database.TransientEntityImpl
import com.jetbrains.teamsys.dnq.database.TransientSessionImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.PersistentEntityId
import jetbrains.exodus.entitystore.PersistentEntityStore
import jetbrains.exodus.query.QueryEngine
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

/** What a flush hands to the store's listeners: the state before it, the entities added, updated and removed. */
class StoreChanges(val old: Map<EntityId, EntityData>, val added: List<Entity>, val updated: List<Entity>, val removed: List<Entity>) {
    val isEmpty get() = added.isEmpty() && updated.isEmpty() && removed.isEmpty()
}

interface StoreListener {
    /** Inside the transaction, before the constraints are checked; changes made here are flushed too. */
    fun beforeConstraints(session: TransientSessionImpl, changes: StoreChanges) {}

    /** Inside the transaction, right after the changes were kept. */
    fun afterFlush(session: TransientSessionImpl, changes: StoreChanges) {}
}

class TransientEntityStore {
    @Volatile
    internal var committed: Map<EntityId, EntityData> = HashMap()
    private val commitLock = Any()
    private val nextLocalId = AtomicLong()
    private val typeIds = java.util.concurrent.ConcurrentHashMap<String, Int>()
    internal val linkNames = CopyOnWriteArrayList<String>()
    private val sessions = ThreadLocal<TransientSessionImpl?>()
    val listeners = CopyOnWriteArrayList<StoreListener>()
    val persistentStore = PersistentEntityStore(this)
    val queryEngine = QueryEngine(this)

    val threadSession: TransientSessionImpl? get() = sessions.get()

    fun typeId(type: String): Int = typeIds.computeIfAbsent(type) { typeIds.size }
    fun typeName(typeId: Int): String? = typeIds.entries.firstOrNull { it.value == typeId }?.key
    internal fun newId(type: String): EntityId = PersistentEntityId(typeId(type), nextLocalId.getAndIncrement())
    internal fun registerLinkName(name: String) {
        if (name !in linkNames) synchronized(linkNames) { if (name !in linkNames) linkNames.add(name) }
    }

    fun entity(id: EntityId): TransientEntity = TransientEntityImpl(this, id, false)

    /** The data an entity has in the current transaction, or as kept when there is none. */
    internal fun read(id: EntityId): EntityData? = threadSession?.read(id) ?: if (threadSession == null) committed[id] else null

    fun exists(id: EntityId) = read(id) != null

    internal fun allIds(): Sequence<EntityId> = threadSession?.allIds() ?: committed.keys.asSequence()

    fun <T> transactional(readonly: Boolean = false, block: (TransientSessionImpl) -> T): T {
        threadSession?.let { return block(it) }
        val session = TransientSessionImpl(this, committed, readonly)
        sessions.set(session)
        try {
            val result = block(session)
            if (!readonly) session.flush()
            return result
        } finally {
            sessions.set(null)
        }
    }

    internal fun commit(changes: Map<EntityId, EntityData?>): Map<EntityId, EntityData> = synchronized(commitLock) {
        val next = HashMap(committed)
        changes.forEach { (id, data) -> if (data == null) next.remove(id) else next[id] = data }
        committed = next
        next
    }
}
