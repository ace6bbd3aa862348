// Stand-in for the host: REST entities of a manual order, where a request moves one element after another.
package jetbrains.charisma.persistent.sortOrder

import jetbrains.charisma.context.ContextData
import jetbrains.exodus.entitystore.EntityId
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.pojo.adapt
import kotlinx.dnq.XdEntity
import javax.ws.rs.BadRequestException

/** An order of [T]; what an update does is up to the subclass. */
open class EntitySortOrder<T : Entity> : DelegateProvider<EntitySortOrder<T>>()

/**
 * An order kept in the store. An update names `moved` and, optionally, `leading` (the element it goes
 * after); they are found through [findMoved] and [findLeading], and [doMove] moves their typed entities.
 */
abstract class EntityInDatabaseOrder<T : Entity, X : XdEntity> : EntitySortOrder<T>() {
    private var leadingValue: T? = null
    private var movedValue: T? = null

    open val key: XdEntity? get() = null
    open val moveCommand: String? get() = null

    @Suppress("UNCHECKED_CAST")
    open val leading: T? get() = if (detached) detachedValues["leading"] as T? else leadingValue

    @Suppress("UNCHECKED_CAST")
    open val moved: T? get() = if (detached) detachedValues["moved"] as T? else movedValue

    abstract fun doMove(leading: X?, moved: X)
    abstract fun findLeading(entity: T?): T?
    abstract fun findMoved(entity: T): T
    abstract fun unwrapLeading(): X?
    abstract fun unwrapMoved(): X
    open fun resetOrder() {}

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        @Suppress("UNCHECKED_CAST")
        val request = (if (javaClass.isInstance(that)) that else that.adapt(javaClass)) as EntityInDatabaseOrder<T, X>
        val moved = request.moved ?: throw BadRequestException("moved is required")
        movedValue = findMoved(moved)
        leadingValue = findLeading(request.leading)
        doMove(unwrapLeading(), unwrapMoved())
    }
}

/** A reorder that a change carries: [moved] now comes after [leading] (first when null). */
class ReorderData(val leading: EntityId?, val moved: EntityId) : ContextData
