/*
 * Parse-tree node for a board's sprint field. It sets the suggestion text and decides whether the
 * field may be read or written in the current project and issue selection. Every access check also
 * requires read access to the board.
 */
package jetbrains.youtrack.agile.persistence.parser

import jetbrains.charisma.main.isEmpty
import jetbrains.charisma.parser.filter.BaseFieldNode
import jetbrains.charisma.parser.filter.ReadableFieldNode
import jetbrains.charisma.parser.filter.WriteableFieldNode
import jetbrains.youtrack.api.context.IContext
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.parser.FieldAlias
import jetbrains.youtrack.api.parser.Suggestion
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.security.Operation
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.toSet

class BoardSprintFieldNode(field: BoardSprintField, alias: FieldAlias, matchingStart: Int) : BaseFieldNode(field, alias, matchingStart), WriteableFieldNode, ReadableFieldNode {
    override val field: BoardSprintField
        get() = super.field as BoardSprintField

    override fun getSuggestionDescription(): String {
        return localizer.localizedMsgInServerLocale("BoardSprintFieldNode.by_sprints_of_board_{0}", field.agile.name)
    }

    override fun getSuggestion(matching: String?, completionStart: Int, completionEnd: Int, description: String?): Suggestion? {
        // Boards the user cannot read offer no suggestion.
        if (!field.agile.isAccessible(Operation.READ)) {
            return null
        }
        return super.getSuggestion(matching, completionStart, completionEnd, description)
    }

    override fun isReadAccessibleInProjects(contextProjects: Iterable<XdProject>?): Boolean {
        val agile = field.agile
        if (!agile.isAccessible(Operation.READ)) {
            return false
        }

        // With no project context the field is readable; otherwise the board must share a project,
        // e.g. board {A, B} with context {A, C} passes through A.
        return contextProjects == null || contextProjects.isEmpty() || contextProjects.intersect(agile.projects.asIterable()).isNotEmpty()
    }

    override fun isWriteAccessibleInProjects(context: IContext): Boolean {
        val agile = field.agile
        val contextProjects = context.selectedProjects.toList()

        // Writing needs every selected project on the board: for board {A, B}, selection {A}
        // passes and {A, C} fails. The per-issue canChangeIssueSprint check over the selected
        // issues comes after this.
        if (!agile.projects.toSet().containsAll(contextProjects)) {
            return false
        }

        if (!agile.isAccessible(Operation.READ)) {
            return false
        }

        return context.allSelectedIssues() {
            agile.canChangeIssueSprint(it)
        }
    }
}
