// Stand-in for the host's REST framework: the store it serves and the mark of members for the tracker's own client.
package jetbrains.youtrack.gaprest

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.teamsys.dnq.runtime.util.DnqUtils

/** A property or resource meant for the tracker's own client; it is served like any other. */
@Retention(AnnotationRetention.RUNTIME)
annotation class RestInternal

val transientEntityStore: TransientEntityStore get() = DnqUtils.store
