/*
 * Reads an issue's estimation and spent time in minutes from period custom fields, using the
 * periodFieldType bean. Spent time comes from the project's time-tracking spent-time field only
 * when hasSpentTime is set. Otherwise, and whenever that field has no value, the inherited
 * getSpentTime rule applies.
 */
package jetbrains.youtrack.agile.sprint.timetracking

import jetbrains.charisma.customfields.common.PeriodFieldTypeExt
import jetbrains.charisma.customfields.persistence.XdAbstractCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.timetracking.timeTrackingProvider
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.persistent.issue.XdIssue
import kotlinx.dnq.toXd

class PeriodEstimationAccessor(
  estimationsPrototype: XdCustomFieldPrototype,
  val hasSpentTime: Boolean
) : IntegerBasedEstimationAccessor(estimationsPrototype) {

  override val hasExplicitSpentTime: Boolean = hasSpentTime

  /**
   * The bean is looked up from the service locator on every access and is not cached.
   */
  private val periodFieldTypeExt: PeriodFieldTypeExt
    get() = ServiceLocator.getBean("periodFieldType") as PeriodFieldTypeExt

  override fun getEstimation(issue: XdIssue): Int =
    periodFieldTypeExt.getValueInMinutes(issue, prototype as XdAbstractCustomFieldPrototype) ?: zero

  override fun getSpentTime(issue: XdIssue): Int = when {
    // With no readable spent-time field, the inherited getSpentTime rule is used.
    !hasSpentTime -> super.getSpentTime(issue)
    else -> {
      val spentTimeField =
        timeTrackingProvider.getTimeTrackingSpentTime(issue.project.entity)?.toXd<XdProjectCustomField>() ?:
          run {
            // If the project has no spent-time field, this logs the issue id with a stack trace
            // and returns zero from getSpentTime as a whole.
            logger.error(Exception()) { "SpentTimeField is null despite of board.hasSpentTimeField==true ${issue.xdId}" }
            return zero
          }

      // A null minutes value, meaning the field is empty on this issue, falls back to the
      // inherited rule.
      periodFieldTypeExt.getValueInMinutes(issue, spentTimeField.prototype as XdAbstractCustomFieldPrototype)
        ?: super.getSpentTime(issue)
    }
  }
}
