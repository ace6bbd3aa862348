// Stand-in for the host's REST framework: which REST class wraps the stored entities of a type.
package jetbrains.youtrack.gaprest.db.mapping

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import kotlinx.dnq.XdEntityType

class SimpleTypeMapping(val type: XdEntityType<*>, val clazz: Class<out DatabaseEntity>) {
    fun wrap(entity: Entity): DatabaseEntity = XodusDatabase.wrap(clazz, entity)
}
