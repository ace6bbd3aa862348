/*
 * Defines how per-issue time values are read from an agile board's time custom field, and picks
 * the concrete reader for a board. The companion's getAccessor returns null when the agile or its
 * time prototype is missing. It also returns null when the current user cannot read some field of
 * that prototype on the board's projects. Otherwise it chooses the integer, float or period
 * accessor by field type, passing along whether every board project has a spent-time field the
 * user can read.
 */
package jetbrains.youtrack.agile.sprint.timetracking

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields
import jetbrains.charisma.customfields.persistence.getPermittedProjectCustomFields
import jetbrains.charisma.customfields.plugin.customFieldsSecurity
import jetbrains.charisma.customfields.simple.common.floatFieldType
import jetbrains.charisma.customfields.simple.common.integerFieldType
import jetbrains.charisma.customfields.simple.common.periodFieldType
import jetbrains.charisma.persistent.currentUser
import jetbrains.charisma.timetracking.timeTrackingProvider
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Security
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.flatMapDistinct
import kotlinx.dnq.query.intersect
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.toXd
import mu.KLogging

abstract class TimeTrackingDataAccessor<T : Number>(protected val prototype: XdCustomFieldPrototype) where T : Comparable<T> {
  open val hasExplicitSpentTime: Boolean = false

  abstract fun getEstimation(issue: XdIssue): T

  abstract fun sumValues(estimation1: T, estimation2: T): T

  abstract val zero: T

  /**
   * By default a resolved issue's estimation counts as its spent time, and an unresolved issue has
   * spent time zero.
   */
  open fun getSpentTime(issue: XdIssue): T =
    if (issue.isResolved) getEstimation(issue) else zero

  fun getDefaultTimeTrackingData(): TimeTrackingData<T> = TimeTrackingData(this)

  companion object : KLogging() {
    fun getAccessor(agile: XdAgile?): TimeTrackingDataAccessor<*>? {
      agile ?: return null
      val prototype = agile.timePrototype ?: return null
      val user = currentUser.get().toXd<XdUser>()
      val permittedFields = getPermittedProjectCustomFields(
          user,
          Security.CustomFieldsAccess.UNSORTED_READ, prototype)
      // These are the distinct project fields of this prototype attached to any of the agile's
      // projects.
      val projectFields = agile.projects.flatMapDistinct(XdProject::fields).intersect(prototype.instances)
      return when {
        // A single unreadable field hides time data for the whole board.
        projectFields.exclude(permittedFields).isNotEmpty() -> null // exist non permitted project field included by this prototype request
        else -> getAccessor(prototype, hasAccessibleSpentTime(agile, user))
      }
    }

    private fun hasAccessibleSpentTime(
      agile: XdAgile, currentUser: XdUser
    ): Boolean {
      fun timeTrackingSpentTime(project: XdProject): Entity? =
        timeTrackingProvider.getTimeTrackingSpentTime(project.entity)

      val spentTimeProjectFields = mutableListOf<Entity>()
      val spentTimePrototypes = mutableSetOf<Entity>()
      // One project without a spent-time field makes the check false at once, through the
      // non-local return.
      agile.projects.asSequence().forEach { project ->
        timeTrackingSpentTime(project)?.let {
          spentTimeProjectFields += it
          // The prototypes go into a set so that each distinct prototype is queried once in the
          // permission lookup below.
          spentTimePrototypes += it.toXd<XdProjectCustomField>().prototype.entity
        } ?: return false
      }

      // Permitted fields for every prototype are merged into one set. For example, three projects
      // sharing one spent-time prototype need a single lookup.
      val accessibleFields = spentTimePrototypes.map {
        customFieldsSecurity.getPermittedProjectCustomFields(
          currentUser.entity, Security.CustomFieldsAccess.UNSORTED_READ, it
        )
      }.flatten().toSet()

      /*
       * All spent time project fields must be accessible
       */
      return accessibleFields.containsAll(spentTimeProjectFields)
    }


    // Field types other than integer, float and period raise IllegalArgumentException, and the
    // public getAccessor does not catch it.
    private fun getAccessor(prototype: XdCustomFieldPrototype, hasSpentTime: Boolean): TimeTrackingDataAccessor<*> =
      when (prototype.type) {
        integerFieldType -> IntegerEstimationAccessor(prototype)
        floatFieldType -> FloatEstimationAccessor(prototype)
        periodFieldType -> PeriodEstimationAccessor(prototype, hasSpentTime)
        else -> throw IllegalArgumentException()
      }
  }

}
