// Stand-in for the host's persistence library: the entities one entity links to, as of the last flush.
package jetbrains.exodus.entitystore.iterate

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.PersistentStoreTransaction

class EntityFromLinksIterable(private val txn: PersistentStoreTransaction, private val id: EntityId, private val linkId: Int) :
    EntityIterableBase({
        val name = txn.store.transientStore.linkNames[linkId]
        txn.session.oldData(id)?.links?.get(name).orEmpty().asSequence().map { txn.store.transientStore.entity(it) }
    })
