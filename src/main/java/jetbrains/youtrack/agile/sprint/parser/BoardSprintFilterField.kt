/*
 * Adapts a BoardSprintField into a FilterField whose id is its agile board entity's id. The agile
 * property wraps the field's entity directly, while board looks the id up again. agile, getId and
 * getUsedIn cast baseField to BoardSprintField, so another field type there throws
 * ClassCastException.
 */
package jetbrains.youtrack.agile.sprint.parser

import jetbrains.charisma.keyword.FilterField
import jetbrains.charisma.keyword.findEntityById
import jetbrains.charisma.main.findById
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.parser.BoardSprintField
import jetbrains.youtrack.agile.settings.Agile
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.gaprest.db.XodusDatabase
import kotlinx.dnq.toXd
import kotlinx.dnq.query.toList

open class BoardSprintFilterField(baseField: IField? = null) : FilterField(baseField) {

    override val agile: Agile
        get() = XodusDatabase.wrap(Agile::class.java, (baseField as BoardSprintField).agile.entity)

    override fun getId(): String {
        return (baseField as BoardSprintField).agile.entity.toIdString()
    }

    override fun getPresentation() = baseField.presentation

    /**
     * Returns null for an unknown id, a non-agile entity, or a board without a matching filter
     * field.
     */
    override fun find(id: String): FilterField? {
        val entity = findEntityById(id) ?: return null
        if (entity.type != XdAgile.entityType) {
            return null
        }

        val byId = entity.toXd<XdAgile>()
        val field = byId.findFilterField() ?: return null
        return BoardSprintFilterField(field)
    }

    /**
     * Throws IllegalArgumentException instead of returning null when the board is gone.
     */
    private val board: XdAgile
        get() = findById(Agile::class, id)?.entity?.toXd<XdAgile>()
                ?: throw IllegalArgumentException("Can't find agile $id or it was removed")

    /**
     * An empty project list is reported as null.
     */
    override fun getUsedIn(): List<XdProject>? {
        return board.projects.toList().ifEmpty { null }
    }
}
