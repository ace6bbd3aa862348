// Stand-in for the host's persistence library: the state of the store as of a transaction's last flush.
package jetbrains.exodus.entitystore

import jetbrains.exodus.database.TransientEntityStore

class PersistentStoreTransaction(val store: PersistentEntityStore, internal val session: com.jetbrains.teamsys.dnq.database.TransientSessionImpl)

class PersistentEntityStore(internal val transientStore: TransientEntityStore) {
    /** A non-negative id for a link name that some stored entity has, -1 otherwise. */
    fun getLinkId(txn: PersistentStoreTransaction, name: String, allowCreate: Boolean): Int =
        transientStore.linkNames.indexOf(name)
}
