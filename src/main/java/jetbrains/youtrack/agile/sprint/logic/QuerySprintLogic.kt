/*
 * Decides which issues a board's sprints hold from the board's query and, in the subclasses, from
 * the sprint test each one supplies through matchesIssueIgnoreQuery. The query is parsed anew on
 * each use over the board's projects and run as the board's owner. FieldSprintLogicImpl maps
 * sprint names to field values and edits the field to move issues. QueryNoSprintsLogicImpl lets
 * any sprint of the board hold every matching issue and refuses changes.
 */
package jetbrains.youtrack.agile.sprint.logic

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.parser.parseResultUtil
import jetbrains.charisma.persistent.parser
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.api.context.IContext
import jetbrains.youtrack.api.parser.IParseResult
import jetbrains.youtrack.api.parser.SortProperty
import jetbrains.youtrack.context.Context
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Permission
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.intersect

/**
 * The logic of boards that take their issues from the board's query, run as the board's owner in
 * the board's projects.
 */
abstract class QuerySprintLogic(agile: XdAgile, private val query: String?) : AbstractSprintLogic(agile) {
    override val isExplicit: Boolean get() = false

    private val context: Context get() = Context(projects = agile.projects.toList())

    /**
     * A null query parses as the empty string, and nothing is cached, so each caller pays for its
     * own parse.
     */
    private fun parse(): IParseResult = parser.parse(agile.projects.toList(), query.orEmpty(), context)

    /** The issues the board's query finds. */
    override fun getIssues(context: IContext): XdQuery<XdIssue> =
        parse().getIssues(context as? Context ?: this.context, agile.owner)

    /**
     * An issue outside the board's projects fails here before the query is parsed.
     */
    fun matchesQuery(issue: XdIssue): Boolean = issue.project in agile.projects && parse().matchesIssue(issue, context, agile.owner)

    override fun getSortProperties(): Iterable<SortProperty> = parseResultUtil.getSortProperties(parse(), null, false)

    override fun getExplicitIssues(sprint: XdSprint): XdQuery<XdIssue> = XdIssue.emptyQuery()

    override fun getImplicitIssues(sprint: XdSprint): XdQuery<XdIssue> = getIssues(sprint, context)

    /**
     * The query narrows the issues first, then the subclass's per-sprint test filters them.
     */
    override fun getIssues(sprint: XdSprint, context: IContext): XdQuery<XdIssue> =
        getIssues(context).filter { matchesIssueIgnoreQuery(sprint, it) }

    /**
     * Walks every issue of every board project, so the cost grows with project size.
     */
    override fun getIssuesIgnoreQuery(sprint: XdSprint): XdQuery<XdIssue> =
        agile.projects.asSequence().flatMap { it.issues.asSequence() }.filter { matchesIssueIgnoreQuery(sprint, it) }.asQuery(XdIssue)

    override fun matchesIssue(sprint: XdSprint, issue: XdIssue, context: IContext): Boolean =
        matchesIssueIgnoreQuery(sprint, issue) && matchesQuery(issue)

    /**
     * An issue the query rejects belongs to no sprint, whatever its field values.
     */
    override fun getIssueSprints(issue: XdIssue): XdQuery<XdSprint> =
        if (matchesQuery(issue)) getIssueSprintsIgnoreQuery(issue) else XdSprint.emptyQuery()

    fun getIssueSprintsIgnoreQuery(issue: XdIssue): XdQuery<XdSprint> = agile.sprints.filter { matchesIssueIgnoreQuery(it, issue) }

    /**
     * Always delegates to removeIssue, which edits the field in the field logic and does nothing
     * in the no-sprint logic.
     */
    override fun tryRemoveIssue(sprint: XdSprint, issue: XdIssue) = removeIssue(sprint, issue)

    override fun tweakAddedIssue(sprint: XdSprint, issue: XdIssue) {}
}

/**
 * Sprints follow the values of a field: a sprint holds the issues whose value has its name; the
 * sprint named as the field's empty value holds the issues that have none.
 */
class FieldSprintLogicImpl(agile: XdAgile, val prototype: XdCustomFieldPrototype, query: String? = agile.explicitQuery) : QuerySprintLogic(agile, query) {
    private fun valueNames(issue: XdIssue): List<String> = prototype.getValues(issue).mapNotNull { (it as? XdField)?.name }

    private fun emptyValueName(issue: XdIssue): String? = prototype.getProjectCustomField(issue.project)?.nullValueText

    override fun matchesIssueIgnoreQuery(sprint: XdSprint, issue: XdIssue): Boolean {
        if (issue.project !in agile.projects) return false
        val names = valueNames(issue)
        // For example, values 1.0 and 1.1 match sprints 1.0 and 1.1. An issue with no values
        // matches only the sprint named as the project's empty-value text, and no sprint when that
        // text is null.
        return if (names.isEmpty()) sprint.name == emptyValueName(issue) else sprint.name in names
    }

    /** The sprint named as the field's empty value in the issue's project. */
    fun getEmptyVersionSprintIgnoreQuery(issue: XdIssue): XdSprint? = emptyValueName(issue)?.let { agile.findSprint(it) }

    /**
     * Requires both update rights in the issue's project and the field being attached to that
     * project.
     */
    override fun canChangeIssueSprint(issue: XdIssue, user: XdUser): Boolean =
        user.hasPermissionInProject(Permission.UPDATE_ISSUE, issue.project) && prototype.getProjectCustomField(issue.project) != null

    /** Gives the issue the value named as the sprint (added to the others if the field has several). */
    override fun addExplicitIssue(sprint: XdSprint, issue: XdIssue) {
        val projectField = prototype.getProjectCustomField(issue.project) ?: return
        // Choosing the empty-value sprint clears the field instead of setting a value.
        if (sprint.name == projectField.nullValueText) {
            prototype.setValue(issue, null)
            return
        }
        // A name the field cannot turn into a value leaves the issue unchanged.
        val value = projectField.createValueFromString(sprint.name) ?: return
        // A multi-value field keeps its other values, so the issue stays in its other sprints; a
        // single-value field is replaced.
        prototype.setValue(issue, if (prototype.isMultiValue) (prototype.getValues(issue) + value).distinct() else value)
    }

    override fun removeIssue(sprint: XdSprint, issue: XdIssue) {
        // Only values whose name equals the sprint's name are dropped.
        val values = prototype.getValues(issue).filter { (it as? XdField)?.name != sprint.name }
        // A single-value field takes the first remaining value, or null when none is left.
        prototype.setValue(issue, if (prototype.isMultiValue) values else values.firstOrNull())
    }
}

/**
 * A board without sprints: its one sprint holds every issue the query finds.
 */
class QueryNoSprintsLogicImpl(agile: XdAgile, query: String?) : QuerySprintLogic(agile, query) {
    /**
     * Every sprint of this board matches every issue of its projects, so the query alone decides.
     */
    override fun matchesIssueIgnoreQuery(sprint: XdSprint, issue: XdIssue): Boolean = sprint.agile == agile && issue.project in agile.projects

    override fun canChangeIssueSprint(issue: XdIssue, user: XdUser): Boolean = false

    /**
     * Membership follows the query alone, so adding and removing have nothing to store.
     */
    override fun addExplicitIssue(sprint: XdSprint, issue: XdIssue) {}

    override fun removeIssue(sprint: XdSprint, issue: XdIssue) {}
}
