/*
 * Builds the draft resource for a board cell. Its element resources flush each applied draft, and
 * they put an issue back into the cell when applying the draft changed the project of an existing
 * issue.
 */
package jetbrains.youtrack.agile.sprint.cell

import com.jetbrains.teamsys.dnq.database.EntityOperations

import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.issue.IssueDraftElementResource
import jetbrains.charisma.persistent.issue.IssuesDraftResource
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.gaprest.db.DatabaseEntity

class DraftUpdateResource(val cell: BoardCell) : IssuesDraftResource() {

    override fun getElementResource(element: DatabaseEntity): Any = object : IssueDraftElementResource(element, this) {

        override fun doApply(entity: DatabaseEntity): DatabaseEntity {
            val result = super.doApply(entity)
            val transientEntity = result.entity
            // An existing issue moved to another project is put back into the cell
            val projectChanged = !EntityOperations.isNew(transientEntity) && EntityOperations.hasChanges(transientEntity, "project")
            flush()
            if (projectChanged) {
                // Assumes the applied result is an Issue.
                DraftIssueResourceFactory.putIssueToCell(cell, result as Issue)
            }
            return result
        }
    }
}
