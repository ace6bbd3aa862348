/*
 * Carries an issue's old and new estimate values and the ids of the agiles affected.
 */
package jetbrains.youtrack.agile.sprint

import jetbrains.exodus.entitystore.EntityId
import jetbrains.youtrack.event.persistent.IssueContainingDTO

data class ReEstimateDTO (val old: Any?, val new: Any?, val agiles : Set<EntityId>,
                          override val issue: EntityId) : IssueContainingDTO
