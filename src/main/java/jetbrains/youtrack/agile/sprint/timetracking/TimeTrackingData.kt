/*
 * Accumulates estimation, spent time and effective estimation totals over issues. A
 * TimeTrackingDataAccessor reads each issue's values and adds them in type T. The totals start at
 * the accessor's zero. addIssue folds in one issue, and add(data) merges another aggregate's
 * totals.
 */
package jetbrains.youtrack.agile.sprint.timetracking

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.gap.resource.Entity
import jetbrains.youtrack.core.persistent.issue.XdIssue

open class TimeTrackingData<T : Number>(
  @JsonIgnore private val dataAccessor: TimeTrackingDataAccessor<T>
) : Entity() where T : Comparable<T> {
  override val id: String
    get() = "timeTracking"

  var estimation: T = dataAccessor.zero
  var spentTime: T = dataAccessor.zero

  var effectiveEstimation: T = dataAccessor.zero

  val hasExplicitSpentTime: Boolean = dataAccessor.hasExplicitSpentTime

  fun addIssue(issue: XdIssue) {
    val estimation = dataAccessor.getEstimation(issue)
    val spentTime = dataAccessor.getSpentTime(issue)
    // An unresolved issue counts the larger of its two values: estimation 120 with spent 30 gives
    // 120, and estimation 60 with spent 90 gives 90. A resolved issue counts only its spent time.
    val effectiveEstimation = when {
      !issue.isResolved -> maxOf(estimation, spentTime)
      else -> spentTime
    }
    add(estimation, spentTime, effectiveEstimation)
  }

  /**
   * The other aggregate must hold the same numeric type, because its values are cast unchecked to
   * T.
   */
  fun add(data: TimeTrackingData<*>) = add(data.estimation as T, data.spentTime as T, data.effectiveEstimation as T)

  private fun add(estimation: T, spentTime: T, effectiveEstimation: T) {
    this.estimation = dataAccessor.sumValues(this.estimation, estimation)
    this.spentTime = dataAccessor.sumValues(this.spentTime, spentTime)
    this.effectiveEstimation = dataAccessor.sumValues(this.effectiveEstimation, effectiveEstimation)
  }
}
