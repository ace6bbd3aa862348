/*
 * Moves issues around an agile board: between swimlane rows, between columns (values of the
 * board's column field) and within a cell's card order; it also stores per-user collapse and hide
 * flags and copies ordering between sprints. The four-argument moveIssue first calls the
 * three-argument one, which settles the row through addIssueToRow and then the column value. Only
 * after that does it place the issue in that cell's XdStateSortOrder. Swimlane-specific decisions
 * are handed to the agile's swimlane settings logic.
 */
package jetbrains.youtrack.agile.persistence

import javax.ws.rs.BadRequestException

import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.database.exceptions.UserConstraintValidationException
import jetbrains.mps.webr.runtime.templateComponent.LogicException
import jetbrains.youtrack.agile.persistence.swimlane.SwimlaneSettingsLogic
import jetbrains.youtrack.agile.persistence.swimlane.XdSwimlaneSettings
import jetbrains.youtrack.agile.rest.agileProfileService
import jetbrains.youtrack.agile.sprint.cell.stateMachineProvider
import jetbrains.youtrack.agile.sprint.logic.SprintLogic
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.gaprest.db.util.asIterable
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException
import jetbrains.youtrack.gaprest.exception.LocalizedForbiddenException

import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.contains

fun XdSprint.moveSwimlane(swimlaneId: Long, prevSwimlaneId: Long?) {
    // When the agile has no swimlane settings, the move is computed against an empty list of
    // sorted ids.
    swimlanesSortOrder.move(swimlaneId, prevSwimlaneId, agile.swimlaneSettings?.getSortedSwimlaneIds(this)
            ?: emptyList(), false)
}

fun XdSprint.addIssueToRow(issue: XdIssue, rowId: Long) {
    val settings = agile.swimlaneSettings
    val logic = settings?.settingsLogic
    // Current row of the issue; it falls back to NO_SWIMLANE_ID when there are no settings or the
    // logic yields null.
    val swimlane = settings?.let { logic?.getSwimlaneId(issue, this) } ?: XdSwimlaneSettings.NO_SWIMLANE_ID
    // An issue already in the target row is left untouched, so no orphan or swimlane checks run.
    if (swimlane == rowId) {
        return
    }
    if (rowId == XdSwimlaneSettings.NO_SWIMLANE_ID) {
        // Moving to the orphan row is refused whenever the swimlane logic supplies a message;
        // otherwise the issue is orphaned.
        val orphanMessage = agile.getMakeOrphanMessage(issue)
        if (orphanMessage != null) {
            throw BadRequestException(orphanMessage)
        }

        makeOrphan(issue)
        return
    }

    // Any non-orphan target row is rejected while swimlanes are switched off.
    if (!agile.showSwimlanes) {
        throw LocalizedBadRequestException("BoardUtil.No_Swimlanes")
    }

    return agile.swimlaneSettings!!.settingsLogic.addIssueToSwimlane(issue, rowId)
}

fun XdSprint.moveIssue(issue: XdIssue, swimlaneId: Long, column: XdAgileColumn, prevIssue: XdIssue?) {
    moveIssue(issue, swimlaneId, column)
    // Each pair of column and swimlane has its own sort order, created on the first move into that
    // cell.
    val sortOrder = getSortOrder(column, swimlaneId) ?: XdStateSortOrder.new {
        this.swimlaneId = swimlaneId
        state = column
        sprint = this@moveIssue
    }
    sortOrder.moveIssue(issue, prevIssue)
}

fun XdSprint.moveIssue(issue: XdIssue, swimlaneId: Long, column: XdAgileColumn) {
    if (agile.invalid) {
        throw LogicException("Agile is invalid.")
    }
    addIssueToRow(issue, swimlaneId)
    // The field is written only when the issue's current value is not one of this column's values
    // for its project. Moves within the same column therefore skip both permission checks.
    if (!column.containsIssue(issue)) {
        val columnFieldEntity = agile.statePrototype!!.entity
        column.assertCanMoveIssue(issue)
        column.assertCanAddIssue(issue)
        // With a state machine, all of the column's values for the project are offered to it.
        // Without one, addIssue sets the first value.
        if (stateMachineProvider.hasStateMachine(issue.project.entity, columnFieldEntity)) {
            stateMachineProvider.setValueWithStateMachine(issue.entity, columnFieldEntity,
                    column.getValuesForIssueProject(issue).map { it.entity })
        } else {
            column.addIssue(issue)
        }
    }
}

private fun XdAgileColumn.assertCanAddIssue(issue: XdIssue) {
    val stateField = agile.statePrototype!!
    val projectField = stateField.getProjectCustomField(issue.project)
            ?: throw LocalizedForbiddenException("BoardUtil.No_column_field_in_project")
    if (!projectField.isAccessibleInIssue(Operation.UPDATE, issue)) {
        throw LocalizedForbiddenException("BoardUtil.Cant_edit_column", issue.idReadable)
    }
}

private fun XdAgileColumn.containsIssue(issue: XdIssue): Boolean {
    return getValuesForIssueProject(issue).contains(agile.statePrototype!!.getValue(issue))
}

fun XdAgileColumn.addIssue(issue: XdIssue) {
    // Takes the first of the column's values for the issue's project, and passes null when the
    // column has none for that project.
    agile.statePrototype!!.setValue(issue, getValuesForIssueProject(issue).firstOrNull())
}


fun XdAgileColumn.setCollapsed(user: XdUser = xdLoggedInUser, collapsed: Boolean) {
    agileProfileService.getProfile(user).setCollapsedColumn(this, collapsed)
}

fun XdAgileColumn.isCollapsed(user: XdUser = xdLoggedInUser) =
        agileProfileService.getProfile(user).collapsedColumns.contains(this)

fun XdSprint.makeOrphan(issue: XdIssue) {
    if (!agile.showSwimlanes) {
        return
    }
    agile.swimlaneSettings?.settingsLogic?.makeOrphan(this, issue)
}

fun XdAgile.getMakeOrphanMessage(issue: XdIssue): String? =
        if (this.showSwimlanes) {
            this.swimlaneSettings?.settingsLogic?.getMakeOrphanMessage(issue)
        } else {
            null
        }

fun XdSprint.isSwimlaneHidden(swimlaneId: Long, user: XdUser = xdLoggedInUser): Boolean {
    // A user without stored swimlane settings sees no swimlane hidden.
    val settings = findSwimlaneSettings(user) ?: return false
    return if (swimlaneId == XdSwimlaneSettings.NO_SWIMLANE_ID) {
        // The orphan row counts as hidden only when collapsed by the user and swimlanes are
        // enabled on the agile.
        settings.orphansCollapsed && agile.swimlaneSettings?.enabled == true
    } else {
        settings.isSwimlaneHidden(swimlaneId)
    }
}

fun XdSprint.setSwimlaneHidden(swimlaneId: Long, hidden: Boolean, user: XdUser = xdLoggedInUser) {
    val settings = findOrNewSwimlaneSettings(user)
    if (swimlaneId == XdSwimlaneSettings.NO_SWIMLANE_ID) {
        settings.orphansCollapsed = hidden
    } else {
        settings.setSwimlaneHidden(swimlaneId, hidden)
    }
}

fun XdSprint.copySortOrder(target: XdSprint) {
    // keep swimLanesOrder
    target.swimlanesSortOrder.copyOrderFrom(swimlanesSortOrder)
    // Only sort orders of unresolved columns are cloned to the target sprint.
    val unresolvedColumns = agile.columnSettings.asIterable()
            .filter { !it.isResolved }
    sortOrders.asIterable().forEach { if (it.state in unresolvedColumns) it.cloneTo(target) }
}

fun XdSprint.shouldSkipAsCardSubtask(
        issue: XdIssue,
        filter: (XdIssue) -> Boolean,
        swimlaneSettingsLogic: SwimlaneSettingsLogic
): Boolean {
    if (!agile.hideSubtasksOfCards) {
        return false
    }

    // A subtask is skipped only when its parent is itself a card on this sprint.
    return isSprintCard(issue.parent, filter, swimlaneSettingsLogic)
}

fun XdSprint.shouldSkipAsCardSubtaskForParent(
        parent: XdIssue,
        sprintLogic: SprintLogic,
        swimlaneSettingsLogic: SwimlaneSettingsLogic
): Boolean {
    if (!agile.hideSubtasksOfCards) {
        return false
    }

    return isSprintCard(parent, { sprintLogic.matchesIssue(this, it) }, swimlaneSettingsLogic)
}

fun <T : XdEntity> constrainsValidationException(entity: T, message: String) =
        ConstraintsValidationException(UserConstraintValidationException(message, entity.entity))

private fun isSprintCard(parent: XdIssue?, filter: (XdIssue) -> Boolean, swimlaneSettingsLogic: SwimlaneSettingsLogic): Boolean {
    // A parent counts as a card when it passes the filter and is not itself a swimlane; a null
    // parent never does.
    return parent != null && filter(parent) && !swimlaneSettingsLogic.isSwimlane(parent)
}
