// Stand-in for the host: the REST entities of issues and projects, and usages of projects.
package jetbrains.charisma.persistent

import jetbrains.charisma.customfields.persistence.fields
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.gap.resource.metadata.string
import jetbrains.charisma.main.entityDelegate
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.util.asIterable
import jetbrains.youtrack.persistent.isAccessible
import kotlinx.dnq.XdEntity

open class Issue : DatabaseEntity() {
    override val xdEntity: XdIssue by entityDelegate()

    val idReadable: String? by readOnlyDelegate { xdEntity.idReadable }
    var summary by string()
    var project: Project? by directed(Project::class)
    var parent: Issue? by directed(Issue::class)

    /** The issue's field values, by field name: a value's name, or a list of them. */
    val fields: Map<String, Any?> by readOnlyDelegate {
        xdEntity.project.fields.asIterable().associate { field ->
            val values = field.prototype.getValues(xdEntity).map(::valueName)
            field.prototype.name to if (field.prototype.isMultiValue) values else values.firstOrNull()
        }
    }

    override fun canAccess() = xdEntity.isAccessible(Operation.READ)
    override fun canUpdate() = xdEntity.isAccessible(Operation.UPDATE)

    override fun updateFrom(that: jetbrains.gap.resource.Entity) {
        super.updateFrom(that)
        apply(that, Issue::summary)
        apply(that, Issue::project)
        apply(that, Issue::parent)
    }

    private fun valueName(value: Any?): Any? = when (value) {
        is XdEntity -> (value.entity.getProperty("name") ?: value.entity.getProperty("login")) as String?
        else -> value
    }
}

val Entity.asIssue: Issue get() = XodusDatabase.wrap(Issue::class.java, this)

/** Lets through the members of an issue collection that are reported (not drafts) and readable. */
fun reportedIssuesChildFilter(): (Any?, Any) -> Boolean = { _, issue -> issue !is Issue || (issue.xdEntity.isReported && issue.canAccess()) }

open class Project : DatabaseEntity() {
    override val xdEntity: XdProject by entityDelegate()

    var name by string()
    var shortName by string()
    var archived by boolean()

    override fun canAccess() = xdEntity.isAccessible(Operation.READ, xdLoggedInUser)
    override fun canUpdate() = xdEntity.isAccessible(Operation.UPDATE, xdLoggedInUser)
}

/** Something that uses a project, listed when the project is looked at or removed. */
abstract class ProjectUsage(open val project: Project? = null) : jetbrains.gap.resource.Entity(), Secured {
    override fun canAccess(): Boolean = project?.canAccess() ?: true
}

interface ProjectUsagesAnalyzer {
    fun getUsages(project: Project): Collection<ProjectUsage>
}
