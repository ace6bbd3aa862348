/*
 * Sets up a Scrum-style project. It attaches the scrum state and type fields and creates a
 * developers' board and a managers' board, each with its own saved backlog query, estimation
 * field, swimlanes and optional priority color coding. createAgileBoards builds one
 * AgileBoardBuilder, passes it to both board methods, and each of them calls build only when no
 * matching board exists. That builder's columns come from the state field, and its sprint field is
 * created once. Backlogs and estimation prototypes are looked up by name before anything new is
 * created, so running again against the same project reuses them.
 */
package jetbrains.youtrack.agile.templates

import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.complex.common.XdFieldBasedCondition
import jetbrains.charisma.customfields.complex.state.parser.GroupStateFieldValue
import jetbrains.charisma.customfields.complex.version.multiVersionFieldType
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.predefined.issueFixVersions
import jetbrains.charisma.customfields.simple.common.floatFieldType
import jetbrains.charisma.customfields.simple.common.integerFieldType
import jetbrains.charisma.parser.queryBuilderProvider
import jetbrains.charisma.persistent.project.ProjectBuilder
import jetbrains.charisma.service.generateUniqueName
import jetbrains.charisma.service.userProfileService
import jetbrains.youtrack.agile.persistence.builder.AgileAccessSettings
import jetbrains.youtrack.agile.persistence.builder.AgileBoardBuilder
import jetbrains.youtrack.agile.persistence.builder.BuilderColumn
import jetbrains.youtrack.agile.persistence.color.XdCardColorCoding
import jetbrains.youtrack.agile.persistence.color.XdFieldBasedColorCoding
import jetbrains.youtrack.agile.persistence.parser.AgileQueryBuilder
import jetbrains.youtrack.agile.persistence.swimlane.XdIssueBasedSwimlaneSettings
import jetbrains.youtrack.agile.persistence.swimlane.XdSwimlaneSettings
import jetbrains.youtrack.agile.plugin.agileTemplatesService
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.workflow.WorkflowNamesConverter
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.persistent.XdSavedQuery
import jetbrains.youtrack.persistent.leader
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.toXd

/**
 * scrumState and scrumType are the field definitions this builder attaches to the project;
 * workflowNamesConverter is only handed to the base class.
 */
class ScrumProjectBuilder(
        private val scrumState: ScrumStateField,
        private val scrumType: ScrumTypeField,
        workflowNamesConverter: WorkflowNamesConverter
) : AgileProjectBuilder(workflowNamesConverter) {
    companion object {
        /**
         * Used as the key when asking agileTemplatesService for extensions, which only the
         * developers' board receives.
         */
        val builderName = "ScrumProjectBuilder"
    }

    /**
     * Builds a new instance around the same field definitions, then copyFrom carries over the
     * base-class state.
     */
    override fun createCopy(): ProjectBuilder {
        val result = ScrumProjectBuilder(scrumState, scrumType, workflowNamesConverter)
        result.copyFrom(this)
        return result
    }

    /**
     * The state field and sprint field are attached inside createBoardBuilder before the type
     * field, and the type field must exist before either board method runs, because their
     * swimlanes and estimation conditions read it.
     */
    override fun createAgileBoards(project: XdProject) {
        val agileBoardBuilder = createBoardBuilder(project)
        val typeField: XdBundleProjectCustomField = attachField(project, scrumType)

        createDevelopersAgile(agileBoardBuilder, project, typeField)
        createManagerAgile(agileBoardBuilder, project, typeField)
    }

    private fun createDevelopersAgile(
            agileBoardBuilder: AgileBoardBuilder,
            project: XdProject, typeField: XdBundleProjectCustomField) {
        val userStoryTypeName = ScrumTypes.USER_STORY.presentation()
        val taskTypeName = ScrumTypes.TASK.presentation()
        // Board names use normalizedName and the server locale, so the existence check below
        // compares against server-locale names.
        val developerBoardName = localizer.localizedMsgInServerLocale("ScrumProjectBuilder.{0}_Project_Development", project.normalizedName)
        val backlogName = localizer.localizedMsgInServerLocale("ScrumProjectBuilder._Scrum_Board_Backlog", project.normalizedName)
        // The lambda runs only when no saved query has this name; a new backlog is saved through
        // the project leader's search request.
        val developersBacklog = getOrCreateBacklog(backlogName) {
            userProfileService.getSearchRequest(project.leader).save(backlogName, null, getDevelopersBacklogQuery(project, developerBoardName)).toXd()
        }

        // The "Ideal days" estimate is conditioned on the type field holding the Task value.
        val idealDays = createEstimationField("Ideal days", project)
        idealDays.condition = XdFieldBasedCondition.new {
            field = typeField
            values.add(typeField.createValueFromString(taskTypeName) as XdField)
        }

        // A board is skipped when one with this name, project and column list already exists, but
        // the backlog and estimation field above are still set up.
        if (getExistingBoard(developerBoardName, project, getColumns()) == null) {
            agileBoardBuilder.withName(developerBoardName)
                    .withExtensions(agileTemplatesService.suitableExtensions(builderName))
                    .withEstimationPrototype(idealDays.prototype)
                    .withSwimlaneSettings(createSwimlaneSettings(typeField, userStoryTypeName, taskTypeName))
                    .withColorCoding(createColorCoding(project))
                    .withBacklog(developersBacklog)
                    .build()
        }
    }

    private fun createManagerAgile(agileBoardBuilder: AgileBoardBuilder, project: XdProject, typeField: XdBundleProjectCustomField) {
        val epicTypeName = ScrumTypes.EPIC.presentation()
        val userStoryTypeName = ScrumTypes.USER_STORY.presentation()
        val projectName = project.normalizedName
        val managerBoardName = localizer.localizedMsgInServerLocale("ScrumProjectBuilder.{project_name}_Project_Management", projectName)
        val issueTypeField = typeField.prototype.presentation
        // This query is set as the managers' board's explicit query and names both the Epic and
        // User Story type values.
        val qBuilder = queryBuilderProvider.createBuilder().appendPositive(issueTypeField, epicTypeName).appendPositive(issueTypeField, userStoryTypeName)
        val backlogName = localizer.localizedMsgInServerLocale("ScrumProjectBuilder.{project_name}_Managers_Scrum_Board_Backlog", project.normalizedName)
        val managersBacklog = getOrCreateBacklog(backlogName) {
            userProfileService.getSearchRequest(project.leader).save(backlogName, null, getManagersBacklogQuery(project, managerBoardName)).toXd()
        }
        // "Story points" is conditioned on the User Story type, mirroring Ideal days for Task on
        // the developers' board.
        val storyPoints = createEstimationField("Story points", project)
        storyPoints.condition = XdFieldBasedCondition.new {
            field = typeField
            values.add(typeField.createValueFromString(userStoryTypeName) as XdField)
        }

        if (getExistingBoard(managerBoardName, project, getColumns()) == null) {
            agileBoardBuilder
                    .withName(managerBoardName)
                    .withEstimationPrototype(storyPoints.prototype)
                    .withSwimlaneSettings(createSwimlaneSettings(typeField, epicTypeName, userStoryTypeName))
                    .withColorCoding(createColorCoding(project))
                    .withBacklog(managersBacklog)
                    .withExplicitQuery(qBuilder.toQuery())
                    .build()
        }
    }

    // Long project names are replaced by the short name in board and backlog names
    private val XdProject.normalizedName: String
        get() = if (name.length < 25) name else shortName

    /**
     * Searches every saved query, not only this project's, and returns the first exact name match.
     */
    private fun getOrCreateBacklog(name: String, closure: () -> XdSavedQuery): XdSavedQuery {
        return XdSavedQuery.all().filter { it.name eq name }.firstOrNull() ?: closure.invoke()
    }

    /**
     * Adds the scrum-2 and duplicates workflows to whatever the base class lists.
     */
    override fun getWorkflowNames(): Iterable<String> {
        return super.getWorkflowNames() + listOf("scrum-2", "duplicates")
    }

    /**
     * Builds the query text from the board name with a false flag, the project, the unresolved
     * state value in the server locale, and the User Story and Epic type values.
     */
    private fun getManagersBacklogQuery(project: XdProject, boardName: String): String {
        return with(AgileQueryBuilder()) {
            appendHasBoard(boardName, false)
            appendProject(project)
            appendPositiveAloneValue(GroupStateFieldValue.getUnresolvedInLocale(localizer.serverLocale))
            appendPositiveAloneValue(ScrumTypes.USER_STORY.presentation())
            appendPositiveAloneValue(ScrumTypes.EPIC.presentation())
            toQuery()
        }
    }

    /**
     * Like the managers' query, but it excludes the Epic value instead of naming story types.
     */
    private fun getDevelopersBacklogQuery(project: XdProject, boardName: String): String {
        return with(AgileQueryBuilder()) {
            appendHasBoard(boardName, false)
            appendProject(project)
            appendPositiveAloneValue(GroupStateFieldValue.getUnresolvedInLocale(localizer.serverLocale))
            appendNegativeAloneValue(ScrumTypes.EPIC.presentation())
            toQuery()
        }
    }

    /**
     * Returns null when the project has no priority field, so the board is built without color
     * coding.
     */
    private fun createColorCoding(project: XdProject): XdCardColorCoding? {
        val priorityField = getPriorityField(project)
        return priorityField?.let {
            XdFieldBasedColorCoding.new { prototype = it.prototype }
        }
    }

    /**
     * For the developers' board this gives swimlane type User Story with default card type Task;
     * for managers, Epic with default User Story.
     */
    private fun createSwimlaneSettings(typeField: XdBundleProjectCustomField, swimlaneTypeName: String, defaultTaskType: String): XdSwimlaneSettings {
        return XdIssueBasedSwimlaneSettings.new {
            field = typeField.prototype
            defaultCardType = defaultTaskType
            stringValues = listOf(swimlaneTypeName)
        }
    }

    /**
     * generateUniqueName keeps a candidate when no prototype has that name or the existing one is
     * integer or float, so an existing numeric "Story points" is reused and a non-numeric one
     * forces a different name.
     */
    private fun createEstimationField(name: String, project: XdProject): XdProjectCustomField {
        val actualName = generateUniqueName(name) {
            val prototype = XdCustomFieldPrototype.findPrototype(it ?: "")
            prototype == null || prototype.type == integerFieldType || prototype.type == floatFieldType
        }

        // A prototype found by name may be a float field; only when none exists is an integer
        // prototype created.
        val prototype = XdCustomFieldPrototype.findPrototype(actualName) ?: integerFieldType.findOrCreatePrototype(actualName)
        val result = prototype.findOrCreateProjectCustomField(project)
        // The "not estimated" text is overwritten on every call, including for a reused field.
        result.nullValueText = localizer.localizedMsgInServerLocale("ScrumProjectBuilder.Not_estimated")
        return result
    }

    /**
     * Attaches the state field whose prototype supplies column values; both access settings are
     * constructed with true.
     */
    private fun createBoardBuilder(project: XdProject): AgileBoardBuilder {
        val stateField: XdBundleProjectCustomField = attachField(project, scrumState)

        return AgileBoardBuilder()
                .withProject(project)
                .withCreator(project.leader)
                .withUpdatableBy(AgileAccessSettings(true))
                .withVisibleFor(AgileAccessSettings(true))
                .withColumnsPrototype(stateField.prototype)
                .withSprintField(createSprintField(project).prototype)
                .withColumns(getColumns())
    }

    /**
     * The four columns in board order: Open, In Progress, To Verify, Done. The same list feeds the
     * builder and both existence checks.
     */
    private fun getColumns(): List<BuilderColumn> {
        return listOf(ScrumStates.OPEN, ScrumStates.IN_PROGRESS, ScrumStates.TO_VERIFY, ScrumStates.DONE).map { BuilderColumn(it.getName()) }
    }

    /**
     * Sprints is a multi-version field. Its empty-value text is copied from the fix versions field
     * only when the prototype is newly created, so an existing Sprints prototype keeps its own
     * text.
     */
    private fun createSprintField(project: XdProject): XdProjectCustomField {
        val sprintField = createPrototypeWithUniqueName(project, "Sprints", multiVersionFieldType)
        if (sprintField.isNew) {
            sprintField.defaults.nullValueText = issueFixVersions.emptyFieldText
        }
        return sprintField.findOrCreateProjectCustomField(project)
    }
}
