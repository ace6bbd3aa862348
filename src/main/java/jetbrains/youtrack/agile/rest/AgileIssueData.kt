/*
 * Agile payload pairing an issue with its sprints and a swimlane predicate; id and isSwimlane
 * throw if the issue is null.
 */
package jetbrains.youtrack.agile.rest

import jetbrains.charisma.persistent.Issue
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.youtrack.agile.sprint.Sprint
import jetbrains.youtrack.core.persistent.issue.XdIssue

open class AgileIssueData(
  open val sprints: List<Sprint> = emptyList(),
  open val issue: Issue? = null,
  private val swimlaneFilter: (XdIssue) -> Boolean = { false }
) : DelegateProvider<AgileIssueData>() {

  override val id: String get() = issue!!.id

  // With the default predicate, no issue counts as a swimlane.
  open val isSwimlane: Boolean
    get() = swimlaneFilter(issue!!.xdEntity)

}
