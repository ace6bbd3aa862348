// Stand-in for the host's persistence library: untyped entity operations in the current transaction.
package com.jetbrains.teamsys.dnq.database

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.exodus.entitystore.iterate.EntityIterableBase

/**
 * Untyped entity checks: removal skips removed entities; non-transient entities count as neither
 * new nor changed.
 */
object EntityOperations {
    @JvmStatic
    fun remove(entity: Entity?) {
        if (entity != null && !isRemoved(entity)) entity.delete()
    }

    @JvmStatic
    fun isNew(entity: Entity?) = (entity as? TransientEntity)?.isNew ?: false

    @JvmStatic
    fun isRemoved(entity: Entity?) = entity == null || (entity as TransientEntity).isRemoved

    @JvmStatic
    fun hasChanges(entity: Entity?, property: String) = (entity as? TransientEntity)?.hasChanges(property) ?: false
}

object UniversalEmptyEntityIterable {
    @JvmField
    val INSTANCE: EntityIterable = EntityIterableBase.EMPTY
}
