/*
 * Reads an issue's estimation from an integer custom field and falls back to the inherited zero
 * when the value is null.
 */
package jetbrains.youtrack.agile.sprint.timetracking

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.youtrack.core.persistent.issue.XdIssue

open class IntegerEstimationAccessor(prototype: XdCustomFieldPrototype) : IntegerBasedEstimationAccessor(prototype) {

  override fun getEstimation(issue: XdIssue): Int = prototype.getValue(issue) as Int? ?: zero

}
