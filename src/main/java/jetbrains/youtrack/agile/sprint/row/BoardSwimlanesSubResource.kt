/*
 * Serves the rows of a board as a child REST sequence resource. Creating a row adds it to the
 * board's row collection and ties it to the board's sprint. Applying a row first runs the parent
 * behaviour and then may pull unscheduled issues into the sprint. Deleting removes the row whose
 * id matches. Both the board's sprint and its row property must be set, or the !! calls fail.
 */
package jetbrains.youtrack.agile.sprint.row

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.EntityCreator
import jetbrains.gap.resource.components.impl.DelegateBasedSubResourceGetter
import jetbrains.gap.resource.components.impl.entity.ChildEntitySequenceElementResource
import jetbrains.gap.resource.components.impl.entity.ChildEntitySequenceResource
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.youtrack.agile.sprint.Board

import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty1

class BoardSwimlanesSubResource(val parent: Board,
                                private val property: KMutableProperty1<Board, MutableCollection<BoardRow>>,
                                private val meta: MetaData,
                                entity: Entity,
                                superProperty: KProperty1<Board, MutableCollection<BoardRow>>,
                                superMeta: MetaData) : ChildEntitySequenceResource<Board, BoardRow>(entity, superProperty, superMeta), EntityCreator<BoardRow> {
    override fun doApply(entity: BoardRow): BoardRow {
        return super.doApply(entity).apply {
            parent.sprint!!.addRowIssuesToBoardIfRequired(this)
        }
    }

    /**
     * Left empty; doCreate links the new row to the sprint instead.
     */
    override fun setParent(entity: BoardRow) {}
    override fun doCreate(entity: BoardRow): BoardRow {
        val result = super.doCreate(entity)
        // Uses the mutable property given here, not the superProperty handed to the base class.
        property.get(parent).add(result)
        result._sprint = parent.sprint!!.xdEntity
        return result
    }

    override fun doDelete(entity: BoardRow) {
        // Matches by id rather than equality. If no row matches, remove receives null.
        val element = property.get(parent).firstOrNull { it.id == entity.id }
        property.get(parent).remove(element)
    }

    override fun getElementResource(element: BoardRow): Any {
        return object : ChildEntitySequenceElementResource<Board, BoardRow>(element, this, meta), DelegateBasedSubResourceGetter<BoardRow> {
        }
    }
}
