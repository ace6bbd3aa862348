package jetbrains.youtrack.agile.sprint.cell

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.charisma.persistent.Issue
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.components.ReadOnlyResourceFactory
import jetbrains.gap.resource.components.ResourceFactory
import jetbrains.gap.resource.components.impl.delegate.SingleValueResourceFactory
import jetbrains.gap.resource.components.impl.entity.ChildEntitySequenceResource
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.sprint.Board
import jetbrains.youtrack.agile.sprint.BoardColumn
import jetbrains.youtrack.agile.sprint.row.BoardRow
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.gaprest.db.util.find
import kotlinx.dnq.toXd
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty1

/**
 * The crossing of a board row and a board column. Its id is the row id and the column id joined by
 * a dot.
 */
abstract class BoardCell(open val row: BoardRow? = null, open val column: BoardColumn? = null) : DelegateProvider<BoardCell>() {

    override val id: String
        get() = row!!.id + "." + column!!.id

    @get:JsonIgnore
    val sprint: XdSprint
        get() = row!!.sprint

    @get:JsonIgnore
    abstract val boardCellIssues: IBoardCellIssues

    open var issues: MutableCollection<Issue> by delegate<MutableCollection<Issue>> { boardCellIssues }.resource(CellIssuesResourceFactory)

    /**
     * Moves a card within the cell or into it.
     */
    open val issuesOrder: CellIssuesOrder by readOnlyDelegate<CellIssuesOrder> { CellIssuesOrder(this) }
            .resource(SingleValueResourceFactory())

    open val draft: DraftUpdateResource? by readOnlyDelegate<DraftUpdateResource?> { null }.resource(DraftIssueResourceFactory)

    /**
     * Called by the board while it loads its issues.
     */
    fun addIssue(issue: Issue) {
        boardCellIssues.addIssue(issue)
    }
}

/**
 * A cell whose cards keep the manual order of the sprint.
 */
open class OrderedBoardCell(row: BoardRow? = null, column: BoardColumn? = null) : BoardCell(row, column) {
    override val boardCellIssues: IBoardCellIssues by lazy(LazyThreadSafetyMode.NONE) { OrderedBoardCellIssues(this) }
}

/**
 * Issues of a cell in the sprint's order of the cell, as the board loads them with its query.
 */
class OrderedBoardCellIssues(cell: BoardCell) : BaseBoardCellIssuesWithCustomOrder(cell) {
    override fun load() {
        cell.row!!.board?.loadIssues()
    }
}

/**
 * A cell of a board whose query sorts the issues: the cards follow the query's order.
 */
open class UnorderedBoardCell(row: BoardRow? = null, column: BoardColumn? = null) : BoardCell(row, column) {
    override val boardCellIssues: IBoardCellIssues by lazy(LazyThreadSafetyMode.NONE) { UnorderedBoardCellIssues(this) }
}

/**
 * Issues of a cell in the order the board's query gives them.
 */
class UnorderedBoardCellIssues(override val cell: BoardCell) : IBoardCellIssues {
    override var issuesLoaded: Boolean = false

    /**
     * Keyed by the stored entity, so an issue the board loads again keeps its first place.
     */
    private val issues = LinkedHashMap<Entity, Issue>()

    override val iterable: Iterable<Entity>
        get() {
            if (!issuesLoaded) {
                cell.row!!.board?.loadIssues()
                issuesLoaded = true
            }
            return issues.keys.toList()
        }

    override fun addIssue(element: Issue) {
        issues.putIfAbsent(element.entity, element)
    }
}

/**
 * A cell's issues: GET lists them, POST puts an issue into the cell, DELETE of `{id}` takes it out
 * of the sprint.
 */
object CellIssuesResourceFactory : ResourceFactory<BoardCell, MutableCollection<Issue>> {
    override fun getSubResourceForEntity(parent: BoardCell, property: KMutableProperty1<BoardCell, MutableCollection<Issue>>, meta: MetaData): Any =
            object : ChildEntitySequenceResource<BoardCell, Issue>(parent, property, meta) {
                override fun doCreate(entity: Issue): Issue = entity.find().also { parent.boardCellIssues.add(it) }

                override fun doDelete(entity: Issue) {
                    parent.boardCellIssues.remove(entity)
                }
            }
}

/**
 * Serves a cell's draft: a POST edits the draft, and an issue that changed project is put back
 * into the cell.
 */
object DraftIssueResourceFactory : ReadOnlyResourceFactory<BoardCell, DraftUpdateResource?> {
    override fun getSubResourceForEntity(parent: BoardCell, property: KProperty1<BoardCell, DraftUpdateResource?>, filter: ((BoardCell, Any) -> Boolean)?): Any =
            DraftUpdateResource(parent)

    fun putIssueToCell(cell: BoardCell, issue: Issue) {
        cell.boardCellIssues.add(issue)
    }
}
