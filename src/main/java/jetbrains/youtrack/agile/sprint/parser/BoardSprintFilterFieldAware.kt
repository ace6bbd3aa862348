/*
 * Spring service that registers agile boards with the filter-field machinery under the wildcard
 * type "board". It finds board fields by entity id, lists the board fields whose agile passes a
 * READ access check, and reads or writes a to-one link between an entity and a board. That link
 * stores the board entity, not the field. Matching fields are wrapped as BoardSprintFilterField.
 */
package jetbrains.youtrack.agile.sprint.parser

import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics
import jetbrains.charisma.keyword.BaseField
import jetbrains.charisma.keyword.FilterFieldAware
import jetbrains.charisma.keyword.findEntityById
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.parser.BoardSprintField
import jetbrains.youtrack.agile.persistence.parser.BoardSprintFieldNode
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import kotlinx.dnq.toXd
import org.springframework.stereotype.Service

@Service("boardSprintFilterFieldAware")
class BoardSprintFilterFieldAware : FilterFieldAware {

    override fun getTypeWildCard(): String {
        return ALL_BOARD_FIELDS_TYPE
    }

    /**
     * Same lookup as BoardSprintFilterField.find, but returns the bare field unwrapped.
     */
    override fun find(id: String): IField? {
        val entity = findEntityById(id) ?: return null
        if (entity.type != XdAgile.entityType) {
            return null
        }

        val byId = entity.toXd<XdAgile>()
        return byId.findFilterField()
    }

    /**
     * Only a types set containing "board" yields fields; any other set, an empty one included,
     * gives an empty list.
     */
    override fun getAccessibleFilterFields(user: XdUser, types: Set<String>, includeNonFilterFields: Boolean): Iterable<IField> {
        return if (types.contains(ALL_BOARD_FIELDS_TYPE)) {
            BaseField.findCategoryFields { field -> field is BoardSprintFieldNode && field.field.agile.isAccessible(Operation.READ) }.asIterable()
        } else {
            emptyList()
        }
    }

    /**
     * A missing link gives null, as does a board without a matching field.
     */
    override fun getFilterField(entity: Entity, linkName: String): IField? {
        val byId = AssociationSemantics.getToOne(entity, linkName)?.toXd<XdAgile>()
        return byId?.findFilterField()
    }

    /**
     * A null field passes a null target to setToOne; a non-null field that is not a
     * BoardSprintField fails the cast.
     */
    override fun setFilterField(entity: Entity, linkName: String, field: IField?) {
        val boardField = field as BoardSprintField?
        DirectedAssociationSemantics.setToOne(entity, linkName, boardField?.agile?.entity)
    }

    override fun matches(field: IField): Boolean {
        return field is BoardSprintField
    }

    override fun wrap(field: IField): BoardSprintFilterField {
        return BoardSprintFilterField(field)
    }

    companion object {
        private const val ALL_BOARD_FIELDS_TYPE = "board"
    }
}
