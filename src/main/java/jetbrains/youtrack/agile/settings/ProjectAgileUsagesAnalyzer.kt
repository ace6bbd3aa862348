/*
 * Reports one usage for each agile board that references a project, pairing the project with the
 * board wrapped as a REST Agile.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.charisma.persistent.Project
import jetbrains.charisma.persistent.ProjectUsage
import jetbrains.charisma.persistent.ProjectUsagesAnalyzer
import jetbrains.youtrack.agile.persistence.agileUsages
import jetbrains.youtrack.gaprest.db.XodusDatabase
import kotlinx.dnq.query.asIterable
import org.springframework.stereotype.Component

@Component
class ProjectAgileUsagesAnalyzer : ProjectUsagesAnalyzer {
    public override fun getUsages(project: Project): Collection<ProjectUsage> {
        // The map over asIterable runs the query immediately and returns a fully built list.
        return project.xdEntity.agileUsages.asIterable().map({ e -> ProjectAgileUsage(project, XodusDatabase.wrap(Agile::class.java, e.entity)) })
    }
}
