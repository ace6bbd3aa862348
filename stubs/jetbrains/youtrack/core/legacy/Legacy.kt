// Stand-in for the host: the store of the process and its transactions.
package jetbrains.youtrack.core.legacy

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlinx.dnq.store.container.StoreContainer

object LegacyStoreContainer : StoreContainer {
    override val transientStore: TransientEntityStore get() = DnqUtils.store

    val store: TransientEntityStore
        @JvmName("store") get() = DnqUtils.store

    fun getStore(): TransientEntityStore = DnqUtils.store
}

/** Runs [block] in the current transaction, or in a new one that is flushed at the end. */
fun <T> transactional(block: () -> T): T = DnqUtils.store.transactional { block() }

fun <T> transactionalReadonly(block: () -> T): T = DnqUtils.store.transactional(readonly = true) { block() }

fun flush() {
    DnqUtils.store.threadSession?.flush()
}
