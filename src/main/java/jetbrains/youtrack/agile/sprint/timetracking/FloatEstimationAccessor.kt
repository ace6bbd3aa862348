/*
 * Reads an issue's estimation from a float custom field and adds float estimations together.
 */
package jetbrains.youtrack.agile.sprint.timetracking

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.youtrack.core.persistent.issue.XdIssue

class FloatEstimationAccessor(prototype: XdCustomFieldPrototype) : TimeTrackingDataAccessor<Float>(prototype) {

  /**
   * A null field value counts as 0f, so issues without an estimate do not change a sum.
   */
  override fun getEstimation(issue: XdIssue): Float = prototype.getValue(issue) as Float? ?: zero

  override val zero: Float
    get() = 0f

  override fun sumValues(estimation1: Float, estimation2: Float): Float = estimation1 + estimation2
}
