// Stand-in for the host's persistence library: a transaction over the in-memory store, with flush,
// beforeFlush, deletion of children that lost their parent and constraint checks, on-delete policies and change tracking for listeners.
package com.jetbrains.teamsys.dnq.database

import jetbrains.exodus.database.StoreChanges
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.database.exceptions.UserConstraintValidationException
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.PersistentEntityStore
import jetbrains.exodus.entitystore.PersistentStoreTransaction

class EntityData(val type: String, val props: HashMap<String, Comparable<*>> = HashMap(), val links: HashMap<String, LinkedHashSet<EntityId>> = HashMap()) {
    fun copy() = EntityData(type, HashMap(props), HashMap(links.mapValues { LinkedHashSet(it.value) }))
}

/** How the stand-in learns an entity type's rules; the entity layer (kotlinx.dnq) fills it in. */
interface EntityRules {
    fun beforeFlush(entity: Entity) {}
    fun checkConstraints(entity: Entity) {}
    /** Links from [entity] whose targets are deleted with it (children, on-delete CASCADE). */
    fun cascadeLinks(entity: Entity): Collection<String> = emptyList()
    /** Links from [entity] to its parent: a child that loses its parent is deleted at flush. */
    fun parentLinks(entity: Entity): Collection<String> = emptyList()
    /** What happens to an entity whose link [linkName] points at a deleted entity. */
    fun cascadesOnTargetDelete(entity: Entity, linkName: String): Boolean = false

    companion object {
        @Volatile
        var current: EntityRules = object : EntityRules {}
    }
}

class TransientSessionImpl(val store: TransientEntityStore, base: Map<EntityId, EntityData>, val isReadonly: Boolean) {
    private var base: Map<EntityId, EntityData> = base
    private val working = LinkedHashMap<EntityId, EntityData?>()
    private val created = HashSet<EntityId>()
    /** While listeners run, the state before the flush that they are told about. */
    private var listenerOld: Map<EntityId, EntityData>? = null
    private var flushing = false

    inner class ChangesTracker {
        val snapshot get() = PersistentStoreTransaction(store.persistentStore, this@TransientSessionImpl)
    }

    val transientChangesTracker = ChangesTracker()

    fun read(id: EntityId): EntityData? = if (working.containsKey(id)) working[id] else base[id]
    fun oldData(id: EntityId): EntityData? = (listenerOld ?: base)[id]
    fun isNew(id: EntityId) = id !in (listenerOld ?: base)
    fun isRemoved(id: EntityId) = working.containsKey(id) && working[id] == null
    fun allIds(): Sequence<EntityId> = (base.keys.asSequence().filter { !working.containsKey(it) } + working.entries.asSequence().filter { it.value != null }.map { it.key })

    internal fun write(id: EntityId): EntityData {
        if (working.containsKey(id)) return working[id] ?: throw IllegalStateException("Entity $id is removed")
        val data = base[id]?.copy() ?: throw IllegalStateException("Entity $id does not exist")
        working[id] = data
        return data
    }

    fun newEntity(type: String): TransientEntity {
        val id = store.newId(type)
        working[id] = EntityData(type)
        created.add(id)
        return store.entity(id)
    }

    fun hasChanges(id: EntityId, name: String): Boolean {
        val old = oldData(id)
        val now = read(id)
        if (old == null || now == null) return old != now
        return old.props[name] != now.props[name] || old.links[name].orEmpty() != now.links[name].orEmpty()
    }

    fun hasChanges(id: EntityId): Boolean = oldData(id).let { old -> val now = read(id)
        old == null || now == null || old.props != now.props || old.links.filterValues { it.isNotEmpty() } != now.links.filterValues { it.isNotEmpty() }
    }

    fun addedLinks(id: EntityId, name: String): Set<EntityId> = read(id)?.links?.get(name).orEmpty() - oldData(id)?.links?.get(name).orEmpty()
    fun removedLinks(id: EntityId, name: String): Set<EntityId> = oldData(id)?.links?.get(name).orEmpty() - read(id)?.links?.get(name).orEmpty()

    /** Deletes an entity: its cascading links' targets go with it, links to it are cleared or cascade. */
    fun delete(id: EntityId) {
        val data = read(id) ?: return
        val entity = store.entity(id)
        val cascade = EntityRules.current.cascadeLinks(entity).flatMap { data.links[it].orEmpty() }
        working[id] = null
        for (otherId in allIds().toList()) {
            val other = read(otherId) ?: continue
            val names = other.links.filterValues { id in it }.keys
            for (name in names) {
                if (EntityRules.current.cascadesOnTargetDelete(store.entity(otherId), name)) {
                    delete(otherId)
                    break
                }
                write(otherId).links[name]?.remove(id)
            }
        }
        cascade.forEach { delete(it) }
    }

    fun flush() {
        if (flushing) return
        flushing = true
        try {
            var rounds = 0
            while (working.isNotEmpty()) {
                if (++rounds > 20) throw IllegalStateException("Flush does not settle")
                val done = HashSet<EntityId>()
                while (true) {
                    val next = working.entries.filter { it.value != null && it.key !in done }.map { it.key }
                    if (next.isEmpty()) break
                    next.forEach { done.add(it); if (read(it) != null) EntityRules.current.beforeFlush(store.entity(it)) }
                }
                working.entries.filter { (id, data) ->
                    data != null && EntityRules.current.parentLinks(store.entity(id)).any { data.links[it].isNullOrEmpty() && !base[id]?.links?.get(it).isNullOrEmpty() }
                }.map { it.key }.forEach { delete(it) }
                val old = base
                runListeners(old) { l, c -> l.beforeConstraints(this, c) }
                try {
                    working.entries.filter { it.value != null }.forEach { EntityRules.current.checkConstraints(store.entity(it.key)) }
                } catch (e: RuntimeException) {
                    rollback()
                    throw e
                }
                val changes = changes(old)
                base = store.commit(HashMap(working))
                working.clear()
                created.clear()
                if (!changes.isEmpty) withOld(old) { store.listeners.forEach { it.afterFlush(this, changes) } }
            }
        } finally {
            flushing = false
        }
    }

    private fun runListeners(old: Map<EntityId, EntityData>, call: (jetbrains.exodus.database.StoreListener, StoreChanges) -> Unit) {
        val changes = changes(old)
        if (!changes.isEmpty) withOld(old) { store.listeners.forEach { call(it, changes) } }
    }

    private fun <T> withOld(old: Map<EntityId, EntityData>, block: () -> T): T {
        val saved = listenerOld
        listenerOld = old
        try {
            return block()
        } finally {
            listenerOld = saved
        }
    }

    private fun changes(old: Map<EntityId, EntityData>): StoreChanges {
        val added = ArrayList<Entity>()
        val updated = ArrayList<Entity>()
        val removed = ArrayList<Entity>()
        for ((id, data) in working) {
            when {
                data == null && id in old -> removed.add(TransientEntityImpl(store, id, true))
                data != null && id !in old -> added.add(store.entity(id))
                data != null && hasChangesAgainst(old, id, data) -> updated.add(store.entity(id))
            }
        }
        return StoreChanges(old, added, updated, removed)
    }

    private fun hasChangesAgainst(old: Map<EntityId, EntityData>, id: EntityId, data: EntityData): Boolean {
        val o = old[id] ?: return true
        return o.props != data.props || o.links.filterValues { it.isNotEmpty() } != data.links.filterValues { it.isNotEmpty() }
    }

    fun rollback() {
        working.clear()
        created.clear()
    }

    fun abort() = rollback()
}

/** A handle of a stored entity; every read and write goes through the current transaction. */
class TransientEntityImpl(private val transientStore: TransientEntityStore, private val entityId: EntityId, private val old: Boolean) : TransientEntity {
    private val session get() = transientStore.threadSession
    private val data: EntityData?
        get() = if (old) session?.oldData(entityId) ?: transientStore.committed[entityId] else transientStore.read(entityId)
    private val writable: EntityData
        get() = (session ?: throw IllegalStateException("No transaction")).write(entityId)

    /** The same entity as of the state before the changes that listeners are told about. */
    val oldView: TransientEntityImpl get() = TransientEntityImpl(transientStore, entityId, true)

    override fun getStore() = transientStore
    /**
     * This stub returns the handle itself here, whereas a Xodus TransientEntity returns the
     * separate persistent entity it wraps.
     */
    override fun getPersistentEntity(): Entity = this
    override fun isNew() = session?.isNew(entityId) ?: false
    override fun isRemoved() = transientStore.read(entityId) == null
    override fun hasChanges(property: String) = session?.hasChanges(entityId, property) ?: false
    override fun getId() = entityId
    override fun getType(): String = data?.type ?: transientStore.typeName(entityId.typeId) ?: ""
    override fun toIdString() = entityId.toString()
    override fun getProperty(name: String): Comparable<*>? = data?.props?.get(name)
    override fun setProperty(name: String, value: Comparable<*>): Boolean = writable.props.put(name, value) != value
    override fun deleteProperty(name: String): Boolean = writable.props.remove(name) != null
    override fun getPropertyNames(): List<String> = data?.props?.keys?.toList().orEmpty()
    override fun getLink(name: String): Entity? = data?.links?.get(name)?.firstOrNull()?.let { transientStore.entity(it) }

    override fun setLink(name: String, target: Entity?): Boolean {
        val links = writable.links.getOrPut(name) { LinkedHashSet() }
        links.clear()
        if (target != null) {
            transientStore.registerLinkName(name)
            links.add(target.id)
        }
        return true
    }

    override fun addLink(name: String, target: Entity): Boolean {
        transientStore.registerLinkName(name)
        return writable.links.getOrPut(name) { LinkedHashSet() }.add(target.id)
    }

    override fun deleteLink(name: String, target: Entity): Boolean = writable.links[name]?.remove(target.id) ?: false
    override fun deleteLinks(name: String) {
        writable.links.remove(name)
    }

    override fun getLinks(name: String): jetbrains.exodus.entitystore.EntityIterable =
        jetbrains.exodus.entitystore.iterate.EntityIterableBase { data?.links?.get(name).orEmpty().toList().asSequence().map { transientStore.entity(it) } }

    override fun getLinkNames(): List<String> = data?.links?.filterValues { it.isNotEmpty() }?.keys?.toList().orEmpty()

    override fun delete(): Boolean {
        (session ?: throw IllegalStateException("No transaction")).delete(entityId)
        return true
    }

    override fun compareTo(other: Entity) = entityId.compareTo(other.id)
    override fun equals(other: Any?) = other is Entity && other.id == entityId
    override fun hashCode() = entityId.hashCode()
    override fun toString() = "${getType()}[$entityId]"
}
