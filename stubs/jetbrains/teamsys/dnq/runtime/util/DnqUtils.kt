// Stand-in for the host's persistence library: the current transaction and entity-type tests.
package jetbrains.teamsys.dnq.runtime.util

import com.jetbrains.teamsys.dnq.database.TransientSessionImpl
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.query.QueryEngine

object DnqUtils {
    /** The one store of the process; the host opens it at start. */
    @JvmStatic
    val store: TransientEntityStore = TransientEntityStore()

    @JvmStatic
    fun getCurrentTransientSession(): TransientSessionImpl? = store.threadSession

    @JvmStatic
    fun getCurrentPersistentSession(): Any? = store.threadSession?.transientChangesTracker?.snapshot

    @JvmStatic
    fun isTypeOf(type: String?, ofType: String): Boolean = type != null && type in QueryEngine.subtypes(ofType)
}
