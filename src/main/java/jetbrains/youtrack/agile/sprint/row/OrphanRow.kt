/*
 * Represents the board row that holds issues not placed in any swimlane. It has no backing entity,
 * uses one fixed id as both id and name, and reports the no-swimlane local id. Its only behaviour
 * is narrowing an issue query to the orphans chosen by the agile's swimlane logic.
 */
package jetbrains.youtrack.agile.sprint.row

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.persistence.swimlane.XdSwimlaneSettings
import jetbrains.youtrack.agile.sprint.Board
import jetbrains.youtrack.core.persistent.issue.XdIssue
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.emptyQuery

open class OrphanRow(sprint: XdSprint?, board: Board?) : BoardRow(sprint, board) {
  override val id: String
    get() = ORPHAN_ROW_ID

  override val name: String
    get() = ORPHAN_ROW_ID

  override val wrappedEntity: Entity? = null

  override val entityLocalId: Long = XdSwimlaneSettings.NO_SWIMLANE_ID

  constructor(sprint: XdSprint) : this(sprint, null)

  constructor() : this(null, null)

  constructor(board: Board) : this(board.sprint?.xdEntity, board)

  override fun filterIssues(issues: XdQuery<XdIssue>): XdQuery<XdIssue> = sprint.agile.let {
    when {
      // With swimlanes enabled and the orphan row hidden, an empty query is returned, and the
      // swimlane logic is never consulted.
      it.hideOrphansSwimlane && it.swimlaneSettings?.enabled == true -> XdIssue.emptyQuery()// shortcut
      else -> it.swimlaneSettingsLogic.filterOrphans(issues, sprint)
    }
  }
}
