/*
 * Reads a board cell's issue order from its sprint, keyed by column entity and row local id;
 * column, agile column and row must be non-null, and with no stored order it returns an empty
 * iterable.
 */
package jetbrains.youtrack.agile.sprint

import jetbrains.charisma.persistent.Issue
import jetbrains.youtrack.agile.sprint.cell.BoardCell
import jetbrains.youtrack.core.persistent.order.OrderedEntityContainersIterable

@Suppress("UNCHECKED_CAST")
fun BoardCell.getCellIssuesSortOrder(): OrderedEntityContainersIterable<Issue> =
        sprint.getSortOrder(column!!.agileColumn!!.xdEntity, row!!.entityLocalId)?.orderedEntityContainers as OrderedEntityContainersIterable<Issue>? ?: OrderedEntityContainersIterable<Issue>(emptyList())
