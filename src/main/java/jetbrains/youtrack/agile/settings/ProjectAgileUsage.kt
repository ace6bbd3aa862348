package jetbrains.youtrack.agile.settings

import jetbrains.charisma.persistent.Project
import jetbrains.charisma.persistent.ProjectUsage

/**
 * A board that shows the project's issues. Seen by those who see both the project and the board.
 */
open class ProjectAgileUsage(project: Project? = null,
                             open val agile: Agile? = null) : ProjectUsage(project) {
    override fun canAccess(): Boolean = super.canAccess() && (agile?.canAccess() ?: true)

    override fun canUpdate(): Boolean = agile?.canUpdate() ?: true
}
