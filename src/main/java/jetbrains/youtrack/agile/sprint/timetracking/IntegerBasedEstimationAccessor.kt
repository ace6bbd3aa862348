package jetbrains.youtrack.agile.sprint.timetracking

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype

/**
 * Estimations counted in whole numbers (integer fields, and periods in minutes).
 */
abstract class IntegerBasedEstimationAccessor(prototype: XdCustomFieldPrototype) : TimeTrackingDataAccessor<Int>(prototype) {
  override val zero: Int
    get() = 0

  override fun sumValues(estimation1: Int, estimation2: Int): Int = estimation1 + estimation2
}
