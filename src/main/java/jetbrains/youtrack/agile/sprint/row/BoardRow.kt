/*
 * Adds unscheduled issues to a sprint when a board row is applied, but only if the current request
 * asks for them with withIssues. The candidates are issues of the board's projects that the row
 * accepts and that no sprint of the board holds. Each one the board may reassign is appended to
 * the sprint's issues. Before that, an unresolved issue may be moved into a board column. This
 * happens when it is not a swimlane, its project has the column field, that field is updatable,
 * and the issue's rendered value matches no column.
 */
package jetbrains.youtrack.agile.sprint.row

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.persistent.Issue
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.webr.runtime.templateComponent.LogicException
import jetbrains.youtrack.agile.persistence.XdAgileColumn
import jetbrains.youtrack.agile.persistence.matchesProject
import jetbrains.youtrack.agile.persistence.moveIssue
import jetbrains.youtrack.agile.sprint.Sprint
import jetbrains.youtrack.api.customfields.DetalizationLevel
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.util.asIterable
import jetbrains.youtrack.gaprest.db.util.fromXdEntity
import jetbrains.youtrack.gaprest.filters.getGapRequest

import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.flatMapDistinct
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.toXd

fun Sprint.addRowIssuesToBoardIfRequired(row: BoardRow) {
    // A missing request, a missing parameter or any text other than "true" counts as false, so
    // nothing is added.
    if (getGapRequest()?.getParameter("withIssues")?.toBoolean() ?: false) {
        val e = agile!!.xdEntity
        val issuesFromAgileProjects = e.projects.flatMapDistinct(XdProject::issues)
        val issuesAssignedToAnySprint = e.sprints.flatMapDistinct("_issues", XdIssue)
        // Candidate issues: from the board's projects, filtered by the row, minus every issue
        // already in any sprint of this board.
        val issuesToAdd = row.filterIssues(issuesFromAgileProjects).exclude(issuesAssignedToAnySprint)

        val columnSettings = e.columnSettings
        // Without a column field or without column settings, the method returns before any issue
        // is added.
        val columnField = e.statePrototype ?: return
        if (columnSettings.isEmpty())
            return

        // Collects the names of all values mapped to any column, so a rendered value outside this
        // set means the issue would show in no column.
        val columnNames = columnSettings.flatMapDistinct(XdAgileColumn::fieldValues)
                .asIterable().map { it.name }.toSet()

        val valueRenderer = columnField.type.getValueRenderer("")
        val swimlaneSettingsLogic = e.swimlaneSettingsLogic
        val columns = columnSettings.asIterable()
        issuesToAdd.asIterable()
                .filter { e.canChangeIssueSprint(it) }
                .forEach { issue ->
                    val projectField = (columnField.entity.toXd<XdCustomFieldPrototype>()).getProjectCustomField(issue.project)
                    if (issue.resolved == null &&
                            projectField != null &&
                            !swimlaneSettingsLogic.isSwimlane(issue) &&
                            projectField.isAccessibleInIssue(Operation.UPDATE, issue)
                    ) {

                        val value = columnField.getValue(issue)?.fromXdEntity() as Entity?
                        val renderedValue = valueRenderer.render(value, DetalizationLevel.PRIMITIVE_NO_LOCALIZATION)
                        // Such an issue goes to the first unresolved column matching its project.
                        // A LogicException from the move is swallowed so one issue does not stop
                        // the loop.
                        if (!columnNames.contains(renderedValue)) {
                            val column = columns.first { it.matchesProject(issue.project) && !it.isResolved }
                            try {
                                xdEntity.moveIssue(issue, row.entityLocalId, column)
                            } catch (ignored: LogicException) {
                            }

                        }
                    }
                    // This runs for every issue that passed canChangeIssueSprint, whether or not
                    // it was moved or met the conditions above.
                    issues.add(XodusDatabase.wrap(Issue::class.java, issue.entity))
                }
    }

}
