// Stand-in for the host's persistence library: the bus of entity-change listeners by entity type.
package jetbrains.exodus.database

import jetbrains.exodus.entitystore.Entity

interface IEntityListener<T : Entity> {
    fun addedSyncBeforeConstraints(added: T) {}
    fun updatedSyncBeforeConstraints(old: T, current: T) {}
    fun removedSyncBeforeConstraints(removed: T) {}
    fun addedSync(added: T) {}
    fun updatedSync(old: T, current: T) {}
    fun removedSync(removed: T) {}
}

interface IEventsMultiplexer {
    fun addListener(entityType: String, listener: IEntityListener<*>)
    fun removeListener(entityType: String, listener: IEntityListener<*>)
}
