/*
 * A template that returns the builder unchanged and never creates a backlog, so the board keeps
 * only what createBuilder sets.
 */
package jetbrains.youtrack.agile.templates

import jetbrains.youtrack.agile.persistence.builder.AgileBoardBuilder
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.persistent.XdSavedQuery

object CustomAgileTemplate : AgileTemplate {
    override val name = "custom"
    override fun apply(builder: AgileBoardBuilder) = builder

    override fun getBacklog(projects: Iterable<XdProject>, boardName: String, currentUser: XdUser): XdSavedQuery? {
        // do nothing
        return null
    }
}
