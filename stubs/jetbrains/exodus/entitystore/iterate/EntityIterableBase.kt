// Stand-in for the host's persistence library: an entity iterable evaluated anew on each pass.
package jetbrains.exodus.entitystore.iterate

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.exodus.entitystore.PersistentStoreTransaction

open class EntityIterableBase(private val items: () -> Sequence<Entity>) : EntityIterable {
    open val source: EntityIterable get() = this

    override fun iterator(): MutableIterator<Entity> = items().distinct().toMutableList().iterator()
    override fun size(): Long = iterator().asSequence().count().toLong()
    override fun isEmpty(): Boolean = !iterator().hasNext()
    override fun contains(entity: Entity): Boolean = iterator().asSequence().any { it == entity }

    /**
     * txn is ignored in this stub, unlike Xodus, which reads the ids through that transaction.
     */
    fun toSet(txn: PersistentStoreTransaction): Set<EntityId> = iterator().asSequence().map { it.id }.toSet()

    companion object {
        @JvmField
        val EMPTY: EntityIterableBase = EntityIterableBase { emptySequence() }
    }
}
