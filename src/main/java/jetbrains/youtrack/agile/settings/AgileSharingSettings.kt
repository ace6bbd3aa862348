package jetbrains.youtrack.agile.settings

import jetbrains.charisma.main.entityDelegate
import jetbrains.charisma.persistent.visibility.SharingSettings
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.api.rest.RestPublic
import jetbrains.youtrack.core.security.Operation

/**
 * Who may read a board, or who may change it: a view over the board's own properties, wrapped
 * with the stored names of the one or the other.
 */
@RestPublic
open class AgileSharingSettings : SharingSettings() {
    override val xdEntity: XdAgile by entityDelegate()

    override fun canAccess(): Boolean = xdEntity.isAccessible(Operation.READ)
    override fun canUpdate(): Boolean = xdEntity.isAccessible(Operation.UPDATE)
}
