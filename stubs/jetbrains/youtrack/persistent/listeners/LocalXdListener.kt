// Stand-in for the host: a listener of one entity type's changes, as typed entities; the host registers its beans.
package jetbrains.youtrack.persistent.listeners

import jetbrains.exodus.database.IEntityListener
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.toXd
import java.lang.reflect.ParameterizedType
import kotlin.reflect.full.companionObjectInstance

abstract class LocalXdListener<T : XdEntity> {
    open fun addedSync(added: T) {}
    open fun updatedSync(old: T, current: T) {}
    open fun removedSync(removed: T) {}

    /** The entity type named by the type argument. */
    val entityType: String
        get() {
            @Suppress("UNCHECKED_CAST")
            val type = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<*>
            return (type.kotlin.companionObjectInstance as XdEntityType<*>).entityType
        }

    fun asEntityListener(): IEntityListener<Entity> = object : IEntityListener<Entity> {
        override fun addedSync(added: Entity) = this@LocalXdListener.addedSync(added.toXd())
        override fun updatedSync(old: Entity, current: Entity) = this@LocalXdListener.updatedSync(old.toXd(), current.toXd())
        override fun removedSync(removed: Entity) = this@LocalXdListener.removedSync(removed.toXd())
    }
}
