// Stand-in for the host: the REST entity of a user.
package jetbrains.charisma.persistence.user

import jetbrains.charisma.main.entityDelegate
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.gaprest.db.DatabaseEntity

open class User : DatabaseEntity() {
    override val xdEntity: XdUser by entityDelegate()

    val login by string()
    val name: String by readOnlyDelegate { xdEntity.visibleName }
}
