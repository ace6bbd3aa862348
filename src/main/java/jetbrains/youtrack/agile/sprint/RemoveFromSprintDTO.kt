/*
 * Holds target and issue ids plus a backlog-match flag, exposing the issue through
 * IssueContainingDTO.
 */
package jetbrains.youtrack.agile.sprint

import jetbrains.exodus.entitystore.EntityId
import jetbrains.youtrack.event.persistent.IssueContainingDTO

data class RemoveFromSprintDTO(
        val target: EntityId,
        override val issue: EntityId,
        val matchesBacklog: Boolean): IssueContainingDTO
