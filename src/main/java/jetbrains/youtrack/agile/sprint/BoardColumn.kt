package jetbrains.youtrack.agile.sprint

import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.main.lazyLoadNullablePropertyDelegate
import jetbrains.exodus.query.LinksEqualDecorator
import jetbrains.exodus.query.NodeBase
import jetbrains.exodus.query.Or
import jetbrains.exodus.query.PropertyEqual
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.agile.settings.AgileColumn
import jetbrains.youtrack.agile.sprint.cell.BoardCell
import jetbrains.youtrack.agile.sprint.timetracking.TimeTrackingData
import jetbrains.youtrack.core.persistent.issue.XdIssue
import kotlinx.dnq.query.None
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.query

/**
 * Wraps an AgileColumn as a column of a Board, exposing its id, presentation, collapsed state and
 * cells as REST properties. The column does not load its own cells: the board fills them through
 * addCell during loadCells, and the first read of cells triggers that load. Time tracking data
 * loads lazily, by loading cells and then the board's issues.
 */
open class BoardColumn(open val agileColumn: AgileColumn? = null, private val board: Board? = null) : DelegateProvider<BoardColumn>() {

  override val id: String
    get() = agileColumn!!.id

  open val presentation: String
    get() = agileColumn!!.presentation!!

  /**
   * A null value here means the cells have not been loaded yet. The first addCell call creates the
   * list.
   */
  private var _cells: MutableCollection<BoardCell>? = null

  open val cells: Collection<BoardCell> by readOnlyDelegate {
    //we need to trigger loading of the cells collection, so we must access collection
    if (_cells == null) board!!.loadCells()
    _cells as Collection<BoardCell>
  }.resource(ColumnCellResourceFactory)

  var timeTrackingData: TimeTrackingData<*>? by lazyLoadNullablePropertyDelegate({ loadEstimateAndSpentTime(it) })

  /**
   * Reading cells forces the cell load before loadIssues runs on the same board.
   */
  private fun loadEstimateAndSpentTime(column: BoardColumn) {
    column.cells
    column.board!!.loadIssues()
  }

  var collapsed: Boolean by delegate { CollapsedDelegate(this) }

  override fun updateFrom(that: Entity) {
    super.updateFrom(that)
    apply(this, that, boardColumnUpdateFrom)
  }

  fun addCell(cell: BoardCell) {
    if (_cells == null) {
      _cells = mutableListOf<BoardCell>()
    }
    _cells!!.add(cell)
  }

  /**
   * Keeps only the issues whose value of the column's field has a name matching one of the
   * column's field values. The fold starts from None, so values A and B give Or(Or(None, name=A),
   * name=B).
   */
  fun filterIssues(issues: XdQuery<XdIssue>): XdQuery<XdIssue> {
    return issues.query(LinksEqualDecorator(agileColumn!!.parent!!.field!!.associationId, agileColumn!!.fieldValues.fold(None as NodeBase) { acc, value ->
      Or(acc, PropertyEqual("name", value.name))
    }, XdField.entityType))
  }
}
