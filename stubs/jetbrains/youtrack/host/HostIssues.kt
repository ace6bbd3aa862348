// Stand-in for the host: creating issues and setting their fields by name, as the tracker does.
package jetbrains.youtrack.host

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.fields
import jetbrains.charisma.customfields.persistence.satisfyConditions
import jetbrains.charisma.plugin.IssueCopyHandler
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query

object HostIssues {
    /** A reported issue with the next number of its project and the project fields' defaults. */
    fun create(project: XdProject, summary: String, reporter: XdUser): XdIssue = XdIssue.new {
        this.project = project
        this.summary = summary
        this.reporter = reporter
        numberInProject = ++project.lastNumber
        created = System.currentTimeMillis()
    }.also { issue ->
        issue.satisfyConditions()
    }

    fun find(idReadable: String): XdIssue? {
        val shortName = idReadable.substringBeforeLast('-')
        val number = idReadable.substringAfterLast('-').toLongOrNull() ?: return null
        val project = XdProject.findByShortName(shortName) ?: return null
        return XdIssue.query(XdIssue::project eq project).asSequence().firstOrNull { it.numberInProject == number }
    }

    /** Sets the field's values given by name (an empty list clears it); throws for an unknown value. */
    fun setField(issue: XdIssue, fieldName: String, values: List<String>) {
        val prototype = XdCustomFieldPrototype.findPrototype(fieldName) ?: throw IllegalArgumentException("Unknown field $fieldName")
        val projectField = prototype.getProjectCustomField(issue.project) ?: throw IllegalArgumentException("$fieldName is not a field of ${issue.project.shortName}")
        val converted = values.map { projectField.createValueFromString(it) ?: throw IllegalArgumentException("Unknown value $it of $fieldName") }
        prototype.setValue(issue, if (prototype.isMultiValue) converted else converted.firstOrNull())
    }

    /** Copies the issue and its values of the fields that the project has into a project, then tells the copy hooks. */
    fun copy(from: XdIssue, to: XdProject, reporter: XdUser, handlers: Collection<IssueCopyHandler>): XdIssue =
        create(to, from.summary.orEmpty(), reporter).also { copy ->
            from.project.fields.asSequence().map { it.prototype }.filter { it.getProjectCustomField(to) != null }.forEach { it.setValue(copy, it.getValue(from)) }
            handlers.forEach { it.handle(from, copy) }
        }
}
