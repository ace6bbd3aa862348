/*
 * Stores a work-in-progress limit for a board column as a REST entity backed by XdWipLimit, with
 * nullable min and max bounds. updateFrom copies incoming fields in two passes and only then
 * checks the bounds against each other.
 */
package jetbrains.youtrack.agile.settings

import javax.ws.rs.BadRequestException
import jetbrains.charisma.main.entityDelegate
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.youtrack.agile.Localization
import jetbrains.youtrack.agile.persistence.XdWipLimit
import jetbrains.youtrack.api.rest.RestPublic
import jetbrains.youtrack.gaprest.db.DatabaseEntity

@RestPublic
open class WIPLimit() : DatabaseEntity() {
  override val xdEntity: XdWipLimit by entityDelegate()

  var column: AgileColumn? by nullableDelegate(columnBidirectional("column"))

  var min: Int? by wip_limit_integer_nullable()
  var max: Int? by wip_limit_integer_nullable()

  override fun updateFrom(that: Entity) {
    super.updateFrom(that)
    apply(this, that, wipLimitUpdateFromFirst)
    apply(this, that, wipLimitUpdateFromSecond)
    val localMin = min
    val localMax = max
    // The check runs only when both bounds are set. For example, min 5 with max 3 is rejected as a
    // bad request, while min 5 with no max passes.
    if (localMin != null && localMax != null && localMin > localMax) {
      throw BadRequestException(Localization.minWipCannotBeGreaterThanMaxWip())
    }
  }
}
