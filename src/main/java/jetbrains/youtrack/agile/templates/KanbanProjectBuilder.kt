/*
 * Sets up a kanban project by attaching the kanban state and stage fields to it and then creating
 * one agile board for it. The board's columns come from the stage field's bundle, its backlog from
 * a saved search, and its card colors from the state field. Inside createAgileBoards the fields
 * are attached first, because their prototypes feed the query, the columns and the color coding.
 * The check for an existing board runs before any saved search or board is created.
 */
package jetbrains.youtrack.agile.templates

import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.keyword.predefinedFieldProject
import jetbrains.charisma.persistent.project.ProjectBuilder
import jetbrains.charisma.service.userProfileService
import jetbrains.youtrack.agile.persistence.builder.AgileAccessSettings
import jetbrains.youtrack.agile.persistence.builder.AgileBoardBuilder
import jetbrains.youtrack.agile.persistence.builder.BuilderColumn
import jetbrains.youtrack.agile.persistence.color.XdFieldBasedColorCoding
import jetbrains.youtrack.agile.persistence.parser.AgileQueryBuilder
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.workflow.WorkflowNamesConverter
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.gaprest.db.util.asIterable
import jetbrains.youtrack.persistent.leader
import kotlinx.dnq.query.sortedBy
import kotlinx.dnq.toXd

open class KanbanProjectBuilder(
        private val kanbanState: KanbanStateField,
        private val kanbanStage: KanbanStageField,
        workflowNamesConverter: WorkflowNamesConverter
) : AgileProjectBuilder(workflowNamesConverter) {

    /**
     * The copy gets the same field services and converter, and copyFrom then brings over the
     * builder state of the original.
     */
    override fun createCopy(): ProjectBuilder = KanbanProjectBuilder(kanbanState, kanbanStage, workflowNamesConverter).apply {
        copyFrom(this@KanbanProjectBuilder)
    }

    override fun createAgileBoards(project: XdProject) {
        val state = attachField(project, kanbanState)
        val columnsField = attachField(project, kanbanStage).also {
            // An alias already set on the stage prototype is kept, and "state" is assigned only
            // when there is none.
            it.prototype.aliases = it.prototype.aliases ?: "state"
        }
        val boardName = localizer.localizedMsgInServerLocale("KanbanProjectBuilder.{projectName}_Kanban_Board", arrayOf(project.name))
        // The backlog query combines a has-board condition on the new board name, the project
        // name, and the stage field's Backlog value.
        val queryBuilder = AgileQueryBuilder()
                .appendHasBoard(boardName, false)
                .append(predefinedFieldProject, project.name)
                .appendPositive(columnsField.prototype.name, KanbanStages.BACKLOG.presentation())
        val backlog = KanbanStages.BACKLOG.getName()
        val done = KanbanStages.DONE.getName()

        // Columns follow the bundle's ordinal order. Backlog and Done get a column with only a
        // name, while every other stage gets 0 and 5 as extra arguments, so Develop becomes
        // BuilderColumn("Develop", 0, 5).
        val columns = columnsField.bundle.children.sortedBy(XdField::ordinal).asIterable().map {
            if (it.name == backlog || it.name == done) BuilderColumn(it.name) else BuilderColumn(it.name, 0, 5)
        }

        // Returning here on a match means a repeated run creates no second saved search and no
        // second board.
        if (getExistingBoard(boardName, project, columns) != null) return

        // The search is saved under the project leader's profile with the name "<project name>
        // Backlog".
        val backlogSearch = userProfileService.getSearchRequest(project.leader).save(project.name + " Backlog", null, queryBuilder.toQuery())
        val colorCoding = XdFieldBasedColorCoding.new {
            prototype = state.prototype
        }

        val builder = AgileBoardBuilder()
                .withProject(project)
                .withCreator(project.leader)
                .withUpdatableBy(AgileAccessSettings(true))
                .withVisibleFor(AgileAccessSettings(true))
                .withColumnsPrototype(columnsField.prototype)
                .withColorCoding(colorCoding)
                .withName(boardName)
                .withSwimlaneSettings(null)
                .withSprintOptions(false, true)

        // Both limits are assigned on the built board rather than through the builder.
        val agile = builder.withBacklog(backlogSearch.toXd()).withColumns(columns).build()
        agile.maxSwimlanes = 1
        agile.maxTasksPerColumn = 1000
    }

    /**
     * "kanban" is appended to whatever workflows the parent builder already returns.
     */
    override fun getWorkflowNames(): Iterable<String> = super.getWorkflowNames() + "kanban"
}
