// Stand-in for the host's persistence library: where an entity type finds its store.
package kotlinx.dnq.store.container

import jetbrains.exodus.database.TransientEntityStore

interface StoreContainer {
    val transientStore: TransientEntityStore
}
