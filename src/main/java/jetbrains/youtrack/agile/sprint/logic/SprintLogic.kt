package jetbrains.youtrack.agile.sprint.logic

import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.api.context.IContext
import jetbrains.youtrack.api.parser.SortProperty
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.query.XdQuery

/**
 * How a board decides which issues its sprints hold: stored links (explicit boards), or the
 * board's query and the values of its sprint field.
 */
interface SprintLogic {
    val agile: XdAgile

    /** The sprints hold only the issues stored on them. */
    val isExplicit: Boolean

    /** The sprint that "current sprint" means: dated around today, else the last started, else the first open one. */
    val currentSprint: XdSprint?

    fun getSortProperties(): Iterable<SortProperty>

    fun canChangeIssueSprint(issue: XdIssue, user: XdUser): Boolean

    /** The board's sprints that hold the issue. */
    fun getIssueSprints(issue: XdIssue): XdQuery<XdSprint>

    fun getExplicitIssues(sprint: XdSprint): XdQuery<XdIssue>
    fun getImplicitIssues(sprint: XdSprint): XdQuery<XdIssue>

    /** Every issue of the board. */
    fun getIssues(context: IContext): XdQuery<XdIssue>
    fun getIssues(sprint: XdSprint, context: IContext): XdQuery<XdIssue>
    fun getIssues(sprint: XdSprint): XdQuery<XdIssue>
    fun getIssuesIgnoreQuery(sprint: XdSprint): XdQuery<XdIssue>

    fun matchesIssue(sprint: XdSprint, issue: XdIssue, context: IContext): Boolean
    fun matchesIssue(sprint: XdSprint, issue: XdIssue): Boolean
    fun matchesIssueIgnoreQuery(sprint: XdSprint, issue: XdIssue): Boolean

    fun removeIssue(sprint: XdSprint, issue: XdIssue)

    /** Removes the issue where the logic can; a query-based sprint keeps issues it cannot take out. */
    fun tryRemoveIssue(sprint: XdSprint, issue: XdIssue)
    fun addExplicitIssue(sprint: XdSprint, issue: XdIssue)

    /** Adjusts an issue just added to the sprint. */
    fun tweakAddedIssue(sprint: XdSprint, issue: XdIssue)
}

class SprintLogicProvider {
    /** Explicit boards keep links; other boards follow their sprint field, or have no sprints. */
    fun getSprintLogic(agile: XdAgile): SprintLogic {
        val syncField = agile.sprintSyncField
        return when {
            agile.isExplicit -> ExplicitSprintLogicImpl(agile)
            syncField != null && !agile.disableSprints -> FieldSprintLogicImpl(agile, syncField)
            else -> QueryNoSprintsLogicImpl(agile, agile.explicitQuery)
        }
    }
}

private val sprintLogicProvider = SprintLogicProvider()

fun getSprintLogicProvider() = sprintLogicProvider
