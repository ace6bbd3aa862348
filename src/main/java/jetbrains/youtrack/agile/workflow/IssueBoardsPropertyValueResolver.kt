/*
 * Exposes an issue's boards to workflow scripts as a property derived from the sprints the issue
 * belongs to, not from a stored link. Reading maps the issue's sprints to their boards, removes
 * duplicates and drops boards the user cannot read. Added, removed, old and changed values compare
 * that list with the same mapping applied to the old sprints. Writing turns added boards into
 * membership of each board's current sprint and removed boards into removal from every sprint of
 * that board. BoardResolver turns a board name into a board linked to the project.
 */
package jetbrains.youtrack.agile.workflow

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.internationalization.runtime.LocalizationObject
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException
import jetbrains.mps.webr.runtime.templateComponent.LogicException
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.addIssue
import jetbrains.youtrack.agile.plugin.issueBoardsProvider
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory
import jetbrains.youtrack.api.workflow.wrappers.WorkflowSequence
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.gaprest.db.util.asIterable
import jetbrains.youtrack.scripts.wrappers.EnumReferenceResolver
import jetbrains.youtrack.scripts.wrappers.MutableIterableWrapper
import kotlinx.dnq.query.and
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.toXd

internal open class IssueBoardsPropertyValueResolver(iterableWrapperFactory: IterableWrapperFactory?, xdProject: XdProject) :
        AgilePropertyValueResolver(iterableWrapperFactory, xdProject, XdAgile, BoardResolver(xdProject)) {

    override fun getPropertyName() = BOARDS

    /**
     * The wrapper is mutable so scripts can add or remove boards, and set expects the assigned
     * value to unwrap to a ChangedIterable.
     */
    override fun get(entity: Entity): Any {
        val issueBoards = getIssueBoards(entity)
        return iterableWrapperFactory.getMutableIterableWrapper(entity, this, issueBoards.map { it.entity })
    }

    /**
     * Example: old boards [A, B] and current [B, C] give added [C]; getRemovedLinks on the same
     * lists gives [A].
     */
    override fun getAddedLinks(entity: TransientEntity): WorkflowSequence {
        val oldBoards = getOldBoards(entity)
        val issueBoards = getIssueBoards(entity)
        return wrapImmutableIterable((issueBoards - oldBoards).map { it.entity })
    }

    override fun getRemovedLinks(entity: TransientEntity): WorkflowSequence {
        val oldBoards = getOldBoards(entity)
        val issueBoards = getIssueBoards(entity)
        return wrapImmutableIterable((oldBoards - issueBoards).map { it.entity })
    }

    /**
     * Several sprints of one board collapse to a single board, and the READ filter matches
     * getIssueBoards so the diffs compare like with like.
     */
    private fun getOldBoards(entity: TransientEntity) = getOldSprints(entity).map { it.agile }.distinct().filter { it.isAccessible(Operation.READ) }

    override fun getOldValue(entity: TransientEntity): Any {
        return wrapImmutableIterable(getOldBoards(entity).map { it.entity })
    }

    /**
     * Example: old [A] and current [A, B] give an empty old minus new, but sizes 1 and 2 differ,
     * so the result is true.
     */
    override fun isChanged(entity: TransientEntity): Boolean {
        val oldBoards = getOldBoards(entity)
        val issueBoards = getIssueBoards(entity)
        // The size check catches added boards, which old minus new misses.
        return oldBoards.size != issueBoards.size || (oldBoards - issueBoards).isNotEmpty()
    }

    /**
     * Added boards are checked and applied one by one, so a failing board stops the loop after
     * earlier boards were already handled.
     */
    override fun set(source: Entity, value: Any?) {

        val changedIterable = unwrap(value) as MutableIterableWrapper.ChangedIterable
        val issue = source.toXd<XdIssue>()
        changedIterable.added?.forEach {
            val board = (it as Entity).toXd<XdAgile>()
            if (!board.canChangeIssueSprint(issue)) {
                throw LocalizedLogicException(LocalizationObject("IssueBoardsPropertyValueResolverFactory.Cannot_add_issues_to_board_{0}", board.name))
            }
            // Adding is only possible through a current sprint, and a board without one makes the
            // whole assignment throw.
            val currentSprint = board.sprintLogic.currentSprint
            if (currentSprint != null) {
                currentSprint.addIssue(issue)
            } else throw LogicException(localizer.localizedMsg("IssueBoardsPropertyValueResolverFactory.no_current_sprint", board.name))
        }
        changedIterable.removed?.forEach {
            val board = (it as Entity).toXd<XdAgile>()
            if (!board.canChangeIssueSprint(issue)) {
                throw LocalizedLogicException(LocalizationObject("IssueBoardsPropertyValueResolverFactory.Cannot_remove_issues_from_board_{0}", board.name))
            }
            // Removal tries every sprint of the board, so the issue leaves the board entirely
            // rather than just its current sprint.
            board.sprintLogic.let { logic ->
                board.sprints.asIterable().forEach { sprint -> logic.tryRemoveIssue(sprint, issue) }
            }
        }
    }

    /**
     * This is the current-value counterpart of getOldBoards and uses the same distinct and READ
     * filtering.
     */
    private fun getIssueBoards(issue: Entity): List<XdAgile> {
        return issueBoardsProvider.getIssueSprints(issue.toXd<XdIssue>())
                .map { it.agile }
                .distinct()
                .filter { it.isAccessible(Operation.READ) }
    }

    /**
     * Resolves a board name to the first board with that name linked to the project, returning
     * null for a null name or no match.
     */
    private class BoardResolver(private val project: XdProject) : EnumReferenceResolver<Any> {

        override fun getTypeName() = XdAgile.entityType

        override fun resolve(enumReference: String?): Any? {
            if (enumReference == null) return null
            return XdAgile.query((XdAgile::name eq enumReference).and(XdAgile::projects contains project)).firstOrNull()
        }
    }

    companion object {

        /**
         * Shared with the factory so both report the same property name.
         */
        const val BOARDS = "boards"
    }
}
