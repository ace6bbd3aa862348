/*
 * Resolves an agile's projects through findSecured, keeping their order, and throws a localized
 * BadRequestException when the agile has no projects.
 */
package jetbrains.youtrack.agile.settings

import javax.ws.rs.BadRequestException

import jetbrains.charisma.persistent.Project
import jetbrains.youtrack.agile.Localization
import jetbrains.youtrack.gaprest.db.util.findSecured

object AgileProjectsLookup : (Agile) -> List<Project>{
    override fun invoke(agile: Agile): List<Project> {
        if (agile.projects.isEmpty()) throw BadRequestException(Localization.agileWithNoProjects())
        return agile.projects.map { it.findSecured() }
    }
}
