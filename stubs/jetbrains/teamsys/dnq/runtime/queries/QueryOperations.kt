// Stand-in for the host's persistence library: untyped queries.
package jetbrains.teamsys.dnq.runtime.queries

import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.teamsys.dnq.runtime.util.DnqUtils

object QueryOperations {
    @JvmStatic
    fun queryGetAll(entityType: String): EntityIterable = DnqUtils.store.queryEngine.queryGetAll(entityType)
}
