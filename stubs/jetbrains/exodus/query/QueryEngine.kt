// Stand-in for the host's persistence library: entity iterables over the store.
package jetbrains.exodus.query

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.exodus.entitystore.iterate.EntityIterableBase

class QueryEngine(private val store: TransientEntityStore) {
    /** Entities of the type and of the types that the entity layer declares as its subtypes. */
    fun queryGetAll(entityType: String): EntityIterable = EntityIterableBase {
        val types = subtypes(entityType)
        store.allIds().map { store.entity(it) }.filter { it.type in types }
    }

    fun query(source: Iterable<Entity>, node: NodeBase): EntityIterable = EntityIterableBase { source.asSequence().filter { node.matches(it) } }

    fun contains(source: Iterable<Entity>, entity: Entity): Boolean = source.any { it == entity }

    companion object {
        /** Filled in by the entity layer: a type name and the names of its subtypes. */
        @Volatile
        var subtypes: (String) -> Set<String> = { setOf(it) }
    }
}

class TreeKeepingEntityIterable(val instance: EntityIterable) : EntityIterable by instance {
    fun instantiate(): EntityIterable = instance
}
