/*
 * Records an issue removed from a target entity, and whether it still matches the backlog.
 */
package jetbrains.youtrack.agile.sprint

import jetbrains.exodus.entitystore.EntityId
import jetbrains.youtrack.event.persistent.IssueContainingDTO

data class RemoveFromAgileDTO (val target: EntityId, override val issue: EntityId,
                               val matchesBacklog: Boolean) : IssueContainingDTO
