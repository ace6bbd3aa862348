/*
 * Event for sprint links changed on an agile, carrying the added and removed sprint entities in
 * lists that callers assign.
 */
package jetbrains.youtrack.agile.sprint.event

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.event.persistent.XdAbstractEvent
import jetbrains.youtrack.event.rollback.NonPropertyEvent

class SprintEvent(
    pEvent: XdAbstractEvent,
    val agile: Entity?,
    private val member: String,
    var ambiguous: Boolean = false
) : NonPropertyEvent(pEvent) {
    var added: List<Entity> = ArrayList()
    var removed: List<Entity> = ArrayList()

    override fun getRemovedLinks(): Iterable<Entity> = removed

    override fun getAddedLinks(): Iterable<Entity> = added

    /**
     * Puts "$" and the agile's id after member, so a prefix check on member still matches; with a
     * null agile the name ends in "$".
     */
    override fun getMemberName(): String = member + DELIMITER + (agile?.id ?: "")

    companion object {
        private const val DELIMITER = "$"
    }
}
