// Stand-in for the host: the REST entity of a saved search.
package jetbrains.charisma.persistent.issueFolders

import jetbrains.charisma.main.entityDelegate
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.persistent.XdSavedQuery

open class SavedQuery : DatabaseEntity() {
    override val xdEntity: XdSavedQuery by entityDelegate()

    val name by string()
    var query: String? by string()

    /** A search is read by its owner; one without an owner by all. */
    override fun canAccess(): Boolean = xdEntity.owner.let { it == null || it == xdLoggedInUser }
}
