/*
 * POST endpoint that takes client-supplied issues and returns each one with its sprints on this
 * agile and the board's swimlane predicate attached. Issues that are null or that
 * findSecuredOrNull can't resolve are dropped, so the output may be shorter than the input.
 */
package jetbrains.youtrack.agile.rest

import javax.ws.rs.POST
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType.APPLICATION_JSON

import jetbrains.charisma.main.findSecuredOrNull
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Resource
import jetbrains.youtrack.agile.settings.Agile
import jetbrains.youtrack.agile.sprint.Sprint
import jetbrains.youtrack.gaprest.db.XodusDatabase

import kotlinx.dnq.query.asIterable

@Produces(APPLICATION_JSON)
open class AgileIssuesGetterResource(val agile: Agile) : Resource<Entity> {

  @POST
  fun getIssues(issues: List<AgileIssueData>): List<AgileIssueData> {
    // The filter is fetched once and shared by every returned item.
    val swimlaneFilter = agile.xdEntity.swimlaneSettingsLogic.getSwimlaneFilter()
    val sprintLogic = agile.xdEntity.sprintLogic
    return issues.map {
      it.issue?.findSecuredOrNull()?.let { securedIssue ->
        val issueSprints = sprintLogic.getIssueSprints(securedIssue.xdEntity).asIterable()
        AgileIssueData(issueSprints.map { s -> XodusDatabase.wrap(Sprint::class.java, s.entity) }, securedIssue, swimlaneFilter)
      }
    }.filterNotNull()
  }
}
