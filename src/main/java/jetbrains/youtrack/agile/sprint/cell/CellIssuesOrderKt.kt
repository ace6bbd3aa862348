/*
 * Supplies the cell-level move used by CellIssuesOrder and a lookup of the workflow state machine
 * provider.
 */
@file:JvmName("CellIssuesOrderKt")

package jetbrains.youtrack.agile.sprint.cell

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.agile.persistence.addIssue
import jetbrains.youtrack.agile.persistence.moveIssue
import jetbrains.youtrack.api.workflow.StateMachineProvider
import jetbrains.youtrack.core.persistent.issue.XdIssue

internal fun BoardCell.move(leading: XdIssue?, issue: XdIssue) {
    // The issue is added to the sprint first when the sprint logic does not already match it, so
    // moveIssue then positions an issue the sprint holds.
    if (!sprint.agile.sprintLogic.matchesIssue(sprint, issue)) {
        sprint.addIssue(issue)
    }
    sprint.moveIssue(issue, row!!.entityLocalId, column!!.agileColumn!!.xdEntity, leading)
}

val stateMachineProvider: StateMachineProvider
    get() = ServiceLocator.getBean("stateMachineProvider") as StateMachineProvider
