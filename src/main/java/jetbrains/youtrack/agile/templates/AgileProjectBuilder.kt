/*
 * Builds a project from a template and then sets up agile features on it. Subclasses create the
 * boards, then the assignee field is attached, the priority field is found or attached, the listed
 * workflows are attached and the template use is counted. Helpers let subclasses reuse a board
 * that is not yet linked to any project and reshape its columns. Other helpers attach
 * bundle-backed fields under a name that does not clash with a prototype of another type. Each
 * such field gets its default value set from its AgileField description.
 */
package jetbrains.youtrack.agile.templates

import java.util.UUID

import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.complex.enumeration.singleEnumFieldType
import jetbrains.charisma.customfields.complex.user.UserFieldType
import jetbrains.charisma.customfields.complex.user.multiUserFieldType
import jetbrains.charisma.customfields.complex.user.singleUserFieldType
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.getPrototypes
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.plugin.XdCustomFieldType
import jetbrains.charisma.customfields.predefined.issueAssignee
import jetbrains.charisma.customfields.predefined.issuePriority
import jetbrains.charisma.persistent.project.ProjectBuilder
import jetbrains.charisma.service.generateUniqueName
import jetbrains.exodus.query.LinkNotNull
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdAgileColumnFieldValue
import jetbrains.youtrack.agile.persistence.XdWipLimit
import jetbrains.youtrack.agile.persistence.builder.BuilderColumn
import jetbrains.youtrack.api.statistics.StatisticsFeatureDescription
import jetbrains.youtrack.api.statistics.statisticsService
import jetbrains.youtrack.api.workflow.WorkflowNamesConverter
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.persistent.XdScriptPackage
import jetbrains.youtrack.workflow.persistence.attach

import kotlinx.dnq.query.and
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.not
import kotlinx.dnq.query.query
import kotlinx.dnq.util.entityType
import kotlinx.dnq.util.getDBName

abstract class AgileProjectBuilder(protected val workflowNamesConverter: WorkflowNamesConverter) : ProjectBuilder() {

    override fun buildProject(): XdProject {
        // The base project must exist before any of the steps below, since each of them attaches
        // something to it.
        val project = super.buildProject()

        createAgileBoards(project)
        attachAssigneeField(project)
        // The result is ignored. The call is made for its side effect of creating the project
        // field when a single-enum priority prototype exists.
        getPriorityField(project)
        attachWorkflows(project)

        // Counts template usage keyed by the concrete builder's class name.
        statisticsService.incForInstance(StatisticsFeatureDescription("project-template", this.javaClass.name))

        return project
    }

    protected abstract fun createAgileBoards(project: XdProject)

    /**
     * Subclasses may override this list. Names that match no script package under either the new
     * or the old name are skipped in attachWorkflows.
     */
    protected open fun getWorkflowNames(): Iterable<String> = listOf("clone-issue", "one-vote-comment", "assignee-visibility-group")

    /**
     * Yields null when there is no priority prototype or its type is not single enum. Otherwise it
     * finds or creates the field for this project.
     */
    protected fun getPriorityField(project: XdProject): XdProjectCustomField? = issuePriority.prototypeNullable?.
            run { if (type != singleEnumFieldType) null else findOrCreateProjectCustomField(project) }

    protected fun getExistingBoard(name: String, project: XdProject, columns: List<BuilderColumn>): XdAgile? {
        // only boards that are not attached to any project yet
        val agile = XdAgile.query(XdAgile::name eq name and
                not(LinkNotNull(XdAgile::projects.getDBName(XdAgile::class.entityType)))).firstOrNull() ?: return null
        // Linking the board to the project first means a later lookup with the same name will no
        // longer match it.
        agile.projects.add(project)

        var ordinal = 0
        // Columns with no names are skipped and use up no ordinal. For [["Open"], [],
        // ["Done","Fixed"]], Open gets ordinal 0 and Done gets ordinal 1 with an extra field value
        // Fixed.
        for (column in columns.filter { it.names.isNotEmpty() }) {
            val agileColumn = agile.getOrCreateColumn(column.names.first())

            column.names.drop(1).forEach {
                // The first name identifies the column. Every further name is added as another
                // field value of that column.
                agileColumn.fieldValues.add(XdAgileColumnFieldValue.new { this.name = it })
            }

            agileColumn.ordinal = ordinal++

            if (column.min != null || column.max != null) {
                agileColumn.wipLimit = XdWipLimit.new {
                    max = column.max
                    min = column.min
                }
            }
        }

        return agile
    }

    private fun attachAssigneeField(project: XdProject) {
        // Tries the predefined assignee prototype, then the first single-user prototype, then the
        // first multi-user one, and finally issueAssignee.prototype.
        var assignee = issueAssignee.prototypeNullable ?: singleUserFieldType.getPrototypes().firstOrNull()
            ?: multiUserFieldType.getPrototypes().firstOrNull() ?: issueAssignee.prototype

        // A non-user prototype cannot serve as assignee. A single-user prototype is then created
        // under a name that no existing prototype uses.
        if (assignee.type !is UserFieldType) {
            assignee = singleUserFieldType.findOrCreatePrototype(
                    generateUniqueName(issueAssignee.nonLocalizedFieldName, '_' + project.shortName, {
                        XdCustomFieldPrototype.findPrototype(it.orEmpty()) == null
                    })
            )
        }
        assignee.findOrCreateProjectCustomField(project)
    }

    private fun attachWorkflows(project: XdProject) {
        getWorkflowNames()
                .forEach {
                    val fullNewName = workflowNamesConverter.getFullNewName(it)
                    // The new full name is tried first. The old name is looked up only when the
                    // converter returns one.
                    val workflow = XdScriptPackage.find(fullNewName) ?: workflowNamesConverter.getFullOldName(it)?.let {
                        XdScriptPackage.find(it)
                    }
                    // Workflows that were not found are silently skipped.
                    workflow?.attach(project)
                }
    }

    protected fun createPrototypeWithUniqueName(project: XdProject,
                                                customFieldName: String,
                                                customFieldType: XdCustomFieldType<*>): XdCustomFieldPrototype {
        // A name is accepted if no prototype has it or the existing one has the same type, so a
        // matching prototype is reused rather than duplicated.
        val actualName = generateUniqueName(customFieldName, '_' + project.shortName, {
            val prototype = XdCustomFieldPrototype.findPrototype(it.orEmpty())
            prototype == null || prototype.type == customFieldType
        })
        return XdCustomFieldPrototype.findPrototype(actualName) ?: customFieldType.findOrCreatePrototype(actualName)
    }

    protected fun attachField(project: XdProject, field: AgileField<*>): XdBundleProjectCustomField {
        val prototype = createPrototypeWithUniqueName(project, field.getFieldName(), field.getFieldType())
        // When the prototype is already attached to this project, that field is returned as is,
        // and its bundle and defaults are left untouched.
        prototype.getProjectCustomField(project)?.let { return it as XdBundleProjectCustomField }
        val newProjectField = XdBundleProjectCustomField.new(prototype, project)
        // A random UUID in the bundle name keeps each newly created bundle's name distinct, even
        // for the same project and prototype.
        newProjectField.bundle = field.createBundle(project.name + prototype.name + UUID.randomUUID().toString())

        setDefaultValue(newProjectField, field.getDefaultValueName())
        return newProjectField
    }

    private fun setDefaultValue(field: XdBundleProjectCustomField, name: String) {
        // If the bundle has no element with this name, the field keeps its current defaults and
        // its canBeEmpty setting.
        val defaultValue: XdField? = field.bundle.findElement(name)
        if (defaultValue != null) {
            field.defaultValues.clear()
            field.defaultValues.add(defaultValue)
            // Once a default value is set, the field is made mandatory.
            field.canBeEmpty = false
        }
    }
}
