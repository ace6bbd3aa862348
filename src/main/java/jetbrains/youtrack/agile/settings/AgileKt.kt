/*
 * Checks on an Agile's projects for archived state. checkProjects fails with a localized
 * BadRequestException on the first archived project.
 */
@file:JvmName("AgileKt")

package jetbrains.youtrack.agile.settings

import javax.ws.rs.BadRequestException

import jetbrains.youtrack.agile.Localization

fun Agile.hasArchivedProjects(): Boolean {
    return this.projects.any { it.archived }
}

fun Agile.checkProjects() {
    this.projects.forEach { project ->
        if (project.archived) {
            // A null project name is shown as an empty string.
            throw BadRequestException(Localization.cantHaveArchivedProject(project.name ?: ""))
        }
    }
}
