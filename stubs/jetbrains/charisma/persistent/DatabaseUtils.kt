// Stand-in for the host: the ids of an entity iterable.
package jetbrains.charisma.persistent

import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.EntityIterable

object DatabaseUtils {
    @JvmStatic
    fun toIdSet(iterable: EntityIterable): Set<EntityId> = iterable.map { it.id }.toSet()
}
