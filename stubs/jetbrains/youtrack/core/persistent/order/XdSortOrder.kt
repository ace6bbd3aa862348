// Stand-in for the host: a manual order of entities by local id, kept as a stored list.
package jetbrains.youtrack.core.persistent.order

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdStringProp

open class XdSortOrder(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdSortOrder>("SortOrder", LegacyStoreContainer)

    private var order by xdStringProp()

    /** The local ids in their manual order. */
    var sortOrder: List<Long>
        get() = order.orEmpty().split(',').mapNotNull { it.trim().toLongOrNull() }
        private set(value) {
            order = value.joinToString(",")
        }

    /**
     * Puts [id] right after [prevId] (first when null). Ids of [ids] that have no place yet keep
     * their relative order after the placed ones.
     */
    fun move(id: Long, prevId: Long?, ids: Iterable<Long>, keepUnknown: Boolean = true) {
        val full = (sortOrder + ids.filter { it !in sortOrder }).distinct().toMutableList()
        full.remove(id)
        val at = if (prevId == null) 0 else full.indexOf(prevId) + 1
        full.add(if (prevId != null && at == 0) full.size else at, id)
        sortOrder = full
    }

    fun addToHead(id: Long) {
        sortOrder = listOf(id) + sortOrder.filter { it != id }
    }

    fun removeFromOrder(id: Long) {
        sortOrder = sortOrder.filter { it != id }
    }

    fun copyOrderFrom(other: XdSortOrder) {
        sortOrder = other.sortOrder
    }

    fun resetOrder() {
        sortOrder = emptyList()
    }

    val orderedEntityContainers: OrderedEntityContainersIterable<Any> get() = OrderedEntityContainersIterable(sortOrder)
}

/** Something that holds a stored entity, as the items of an order do. */
interface EntityContainer {
    fun getEntity(): Entity
}

/**
 * Items added to an order, iterated by their manual place (items without one come last, in the
 * order they were added).
 */
class OrderedEntityContainersIterable<T>(private val order: List<Long>) : Iterable<T> {
    private val items = LinkedHashMap<Entity, T>()

    fun add(item: T) {
        val entity = (item as? EntityContainer)?.getEntity() ?: (item as XdEntity).entity
        items[entity] = item
    }

    private fun place(entity: Entity): Int? = order.indexOf(entity.id.localId).takeIf { it >= 0 }

    override fun iterator(): Iterator<T> = items.entries.sortedBy { place(it.key) ?: Int.MAX_VALUE }.map { it.value }.iterator()

    /** Each item with its manual place, null when it has none. */
    fun getManuallySortedItems(): Map<T, Int?> = items.entries.associate { it.value to place(it.key) }
}
