// Stand-in for the host: entity iterables and ids seen through the current transaction.
package jetbrains.charisma.persistent.queries

import com.jetbrains.teamsys.dnq.database.TransientSessionImpl
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.EntityIterable

val EntityIterable.asEntityIterable: EntityIterable get() = this

/** The entity of the id in the session's store, or null when it does not exist. */
fun EntityId.toTransientEntity(session: TransientSessionImpl?): TransientEntity? {
    val store = session?.store ?: jetbrains.teamsys.dnq.runtime.util.DnqUtils.store
    return if (store.exists(this)) store.entity(this) else null
}
