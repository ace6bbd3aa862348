/*
 * Search field for the sprints of one board, used to filter, match, list values and run commands
 * on issues. Most evaluations first check that the board status is valid and that the board is not
 * already enclosing the evaluation. They then push the board onto the context, ask its sprint
 * logic and pop it. Add commands go through an executor built from the current sprint, and remove
 * commands through one that covers all board sprints.
 */
package jetbrains.youtrack.agile.persistence.parser

import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.getStatus
import jetbrains.youtrack.agile.persistence.removeIssue
import jetbrains.youtrack.api.commands.ICommandExecutorFactory
import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.api.context.IContext
import jetbrains.youtrack.api.parser.AliasFlag
import jetbrains.youtrack.api.parser.DateGrouping
import jetbrains.youtrack.api.parser.FieldAlias
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.gaprest.db.util.asIterable
import kotlinx.dnq.query.XdQuery

/**
 * With sprints disabled, the alias keeps only the command, has, sort and presentation flags
 * instead of all flags.
 */
class BoardSprintField(val agile: XdAgile) : BaseSprintField(getBoardPresentation(agile.name), if (agile.disableSprints) ALIAS_MASK_NO_SPRINTS else FieldAlias.ALL) {
    protected companion object {
        protected val ALIAS_MASK_NO_SPRINTS = AliasFlag.toMask(AliasFlag.COMMAND, AliasFlag.HAS, AliasFlag.SORT, AliasFlag.PRESENTATION)
    }

    override fun isMultivalue(): Boolean {
        return true
    }

    override fun filter(value: IFieldValue<*>, context: IContext, me: XdUser): XdQuery<XdIssue>? {
        // The current-sprint keyword is resolved at filter time, so it follows whichever sprint
        // the logic reports as current.
        if (value is CurrentSprintFieldValue) {
            return filter(agile.sprintLogic.currentSprint, context)
        }
        return super.filter(value, context, me)
    }

    override fun matchesCommandType(commandType: PredefinedCommandType?): Boolean {
        // A null command type is refused on boards without sprints; every other case is left to
        // the base rule.
        if (commandType == null) {
            if (agile.disableSprints) return false;
        }
        return super.matchesCommandType(commandType)
    }

    override fun acceptsFieldValue(context: IContext, activity: IContext.Activity, projects: Iterable<XdProject>, value: IFieldValue<*>): Boolean {
        // A concrete sprint is accepted only if it is not removed, belongs to this board and the
        // board is readable. Default and current keywords only need a sprint to resolve to, and
        // any other value kind is rejected.
        if (value is SprintFieldValue) {
            val sprint = value.fieldValue
            if (sprint.isRemoved) {
                return false
            }
            return sprint.agile == agile && agile.isAccessible(Operation.READ)
        }

        if (value is DefaultSprintFieldValue) {
            return agile.defaultSprint != null
        }

        if (value is CurrentSprintFieldValue) {
            return agile.sprintLogic.currentSprint != null
        }

        return false
    }

    override fun getValues(issue: XdIssue, me: XdUser, group: DateGrouping?): Iterable<IFieldValue<*>>? {
        // Each sprint the issue is on becomes its keyword; a sprint with no keyword throws instead
        // of being skipped.
        return agile.sprintLogic.getIssueSprints(issue).asIterable().map {
            SprintFieldValue.findKeyWord(it) ?: throw RuntimeException("Could find sprint field value $it")
        }
    }

    override fun matchesIssue(issue: XdIssue, value: IFieldValue<*>?, context: IContext, me: XdUser): Boolean? {
        // Unlike filter, this returns false rather than null when the board is invalid or already
        // being evaluated.
        if (agile.getStatus().isValid && !context.isEncloseByIssueFolder(agile)) {
            context.pushEnclosingIssueFolder(agile)
            val sprint = when (value) {
                is SprintFieldValue -> value.fieldValue
                is DefaultSprintFieldValue -> agile.defaultSprint
                is CurrentSprintFieldValue -> agile.sprintLogic.currentSprint
                else -> null
            }

            // A missing or removed sprint never matches, for example a default keyword on a board
            // with no default sprint.
            val matches = sprint != null && !sprint.isRemoved && agile.sprintLogic.matchesIssue(sprint, issue, context)
            context.popEnclosingIssueFolder(agile)
            return matches
        }
        return false
    }

    override fun matchesHasField(issue: XdIssue, context: IContext, me: XdUser): Boolean {
        if (!agile.getStatus().isValid || context.isEncloseByIssueFolder(agile)) {
            return false
        }

        context.pushEnclosingIssueFolder(agile)
        val sprintLogic = agile.sprintLogic
        // True as soon as any sprint of the board matches the issue.
        val matches = agile.sprints.asIterable().any {
            sprintLogic.matchesIssue(it, issue, context)
        }
        context.popEnclosingIssueFolder(agile)
        return matches
    }

    override fun addHasField(issue: XdIssue, pos: Boolean): Boolean {
        // Positive: only boards with explicit sprint logic and a current sprint accept it, adding
        // the issue to that sprint. Negative: removes the issue from every sprint of the board and
        // reports success.
        if (pos) {
            val sprintLogic = agile.sprintLogic
            if (!sprintLogic.isExplicit) {
                return false
            }

            val currentSprint = sprintLogic.currentSprint ?: return false
            sprintLogic.addExplicitIssue(currentSprint, issue)
        } else {
            agile.sprints.asIterable().forEach {
                it.removeIssue(issue)
            }
        }

        return true
    }

    override fun filterHasField(context: IContext, me: XdUser): XdQuery<XdIssue>? {
        if (!agile.getStatus().isValid || context.isEncloseByIssueFolder(agile)) {
            return null
        }

        context.pushEnclosingIssueFolder(agile)
        val issues = agile.sprintLogic.getIssues(context)
        context.popEnclosingIssueFolder(agile)
        return issues
    }

    override fun getAddValueCommandExecutorFactory(context: IContext): ICommandExecutorFactory? {
        // Without a current sprint there is no add executor.
        return agile.sprintLogic.currentSprint?.run {
            PresetCommandExecutorFactory(CurrentSprintCommandExecutor(this, PredefinedCommandType.add))
        }
    }

    override fun getRemoveValueCommandExecutorFactory(context: IContext): ICommandExecutorFactory? {
        return PresetCommandExecutorFactory(RemoveAllBoardSprintsCommandExecutor(this))
    }
}
