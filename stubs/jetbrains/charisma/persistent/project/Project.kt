// Stand-in for the host: project templates and the builder that creates a project.
package jetbrains.charisma.persistent.project

import jetbrains.charisma.persistent.getXdLoggedInUser
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.persistent.leader

/** A template the host offers when a project is created; [matches] tells it by name. */
interface ProjectTemplate {
    fun matches(name: String): Boolean
    fun getProjectBuilder(): ProjectBuilder
}

abstract class ProjectBuilder {
    var name: String = ""
    var shortName: String = ""

    /** Creates the project, led by the logged-in user. */
    open fun buildProject(): XdProject = XdProject.new {
        name = this@ProjectBuilder.name
        shortName = this@ProjectBuilder.shortName
        leader = getXdLoggedInUser()
    }

    abstract fun createCopy(): ProjectBuilder

    open fun copyFrom(other: ProjectBuilder) {
        name = other.name
        shortName = other.shortName
    }
}

/** A field value that is a project (the "project" field of a query). */
interface ProjectFieldValue
