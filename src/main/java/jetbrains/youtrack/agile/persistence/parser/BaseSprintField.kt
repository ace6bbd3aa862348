/*
 * Base for sprint search fields: it supplies one alias, a fixed ordinal and tree keys, and turns a
 * sprint value into an issue query. Filtering runs through the protected filter. That filter
 * pushes the sprint's board as the enclosing issue folder while the sprint logic collects issues,
 * then pops it afterwards.
 */
package jetbrains.youtrack.agile.persistence.parser

import jetbrains.charisma.keyword.BaseField
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.persistence.getStatus
import jetbrains.youtrack.api.context.IContext
import jetbrains.youtrack.api.parser.AliasFlag
import jetbrains.youtrack.api.parser.FieldAlias
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.parser.api.PrefixIterableKey
import kotlinx.dnq.query.XdQuery

abstract class BaseSprintField(private val _presentation: String, mask: Int = ALIAS_MASK) : BaseField() {
    protected companion object {
        protected val ALIAS_MASK = AliasFlag.toMask(AliasFlag.PRESENTATION)
        protected val BOARD_SPRINT_FIELD_ORDINAL = 3000
    }

    /**
     * A single alias at index 0 carries the constructor's mask, so subclasses change its flags by
     * passing a different mask.
     */
    protected val _aliases: Iterable<FieldAlias> = listOf(FieldAlias(0, _presentation, mask))

    override fun getAliases(): Iterable<FieldAlias> {
        return _aliases
    }

    override fun getPresentation(): String {
        return _presentation
    }


    override fun getOrdinal(): Int {
        return BOARD_SPRINT_FIELD_ORDINAL
    }

    override fun getTreeKeys(ctx: IContext): Iterable<PrefixIterableKey<*>> {
        return listOf(sprintGroupTreeKey, sprintTreeKey)
    }

    override fun filter(value: IFieldValue<*>, context: IContext, me: XdUser): XdQuery<XdIssue>? {
        // Values of any other kind give no filter and return null.
        if (value !is SprintFieldValue) {
            return null
        }
        return filter(value.fieldValue as XdSprint, context)
    }

    protected fun filter(sprint: XdSprint?, context: IContext): XdQuery<XdIssue>? {
        if (sprint == null || sprint.isRemoved) {
            return null
        }

        val agile = sprint.agile
        // A board with an invalid status, or one already enclosing the current evaluation, yields
        // null, so a board never filters through itself recursively.
        if (!agile.getStatus().isValid || context.isEncloseByIssueFolder(agile)) {
            return null
        }

        context.pushEnclosingIssueFolder(agile)
        val issues = agile.sprintLogic.getIssues(sprint, context)
        context.popEnclosingIssueFolder(agile)
        return issues
    }
}
