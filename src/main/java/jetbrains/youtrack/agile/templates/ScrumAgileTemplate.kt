/*
 * Configures agile boards for the scrum template. apply fills a board builder with a column field,
 * issue-based swimlanes, color coding, an estimation field and columns, each looked up for the
 * board's projects and the logged-in user. createAgile runs that setup, then adds a name, access
 * settings and a backlog before building the board. The column field is chosen first and passed to
 * swimlane selection, so that field is excluded from the swimlane candidates.
 */
package jetbrains.youtrack.agile.templates

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.isEstimationField
import jetbrains.charisma.customfields.predefined.IssueTypeSuppliedField
import jetbrains.charisma.customfields.predefined.issueType
import jetbrains.charisma.main.isNotEmpty
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.mps.internationalization.runtime.LocaleUtil
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.builder.AgileAccessSettings
import jetbrains.youtrack.agile.persistence.builder.AgileBoardBuilder
import jetbrains.youtrack.agile.persistence.getAvailableEstimationFields
import jetbrains.youtrack.agile.persistence.getAvailableIssueBasedSwimlanesFields
import jetbrains.youtrack.agile.persistence.getPossibleValues
import jetbrains.youtrack.agile.persistence.swimlane.XdIssueBasedSwimlaneSettings
import jetbrains.youtrack.agile.persistence.swimlane.XdSwimlaneSettings
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser

object ScrumAgileTemplate : PreconfiguredAgileTemplate() {
    override val name = "scrum"

    /**
     * Builds the board setup without a backlog. apply reads the logged-in user itself, so
     * currentUser here only reaches createBuilder.
     */
    private fun getBuilderNoBacklog(projects: List<XdProject>, currentUser: XdUser): AgileBoardBuilder {
        return apply(createBuilder(projects, currentUser))
    }

    override fun apply(builder: AgileBoardBuilder): AgileBoardBuilder {
        val currentUser = xdLoggedInUser
        val projects = builder.projects
        // Chosen first because both the swimlane field choice and the column list depend on it; it
        // may be null.
        val state = findColumnPrototype(projects, currentUser)
        val swimlaneSettings = createSwimlaneSettings(projects, state, currentUser)
        val estimationField = getEstimationField(projects, currentUser)
        return builder
                .withColumnsPrototype(state)
                .withSwimlaneSettings(swimlaneSettings)
                .withColorCoding(getColorCoding(projects, currentUser))
                .withEstimationPrototype(estimationField)
                .withColumns(getColumns(projects, state, currentUser))
    }

    /**
     * Returns null when no swimlane field is left after the column field is excluded. Example:
     * possible values Bug, Feature, Task and User Story give swimlanes Feature and User Story,
     * leftovers Bug and Task, and default card type Task. Values Bug and Epic give swimlane Bug
     * and default card type Epic.
     */
    internal fun createSwimlaneSettings(projects: Iterable<XdProject>, state: XdCustomFieldPrototype?, currentUser: XdUser): XdSwimlaneSettings? {
        val availableSwimlaneFields = getAvailableIssueBasedSwimlanesFields(projects, currentUser).filter { (it.entity != state?.entity) }
        val issueTypeName = issueType.nonLocalizedFieldName
        // Prefers the issue type field and otherwise takes the first remaining field.
        val foundTypeField = availableSwimlaneFields.firstOrNull { (it.name == issueTypeName) }
        val prototype = foundTypeField ?: availableSwimlaneFields.firstOrNull()
        prototype?.let { type ->
            val result = XdIssueBasedSwimlaneSettings.new {
                field = type
            }

            // Features and user stories form the swimlanes; otherwise the first possible value does
            val possibleValues = projects.getPossibleValues(type, currentUser)
            var swimlaneValues = possibleValues.intersect(setOf(IssueTypeSuppliedField.Types.FEATURE.presentation(LocaleUtil.DEFAULT_LOCALE), ScrumTypes.USER_STORY.presentation()))
            if (swimlaneValues.isEmpty()) {
                if (possibleValues.isNotEmpty()) {
                    // With no feature or user story value, the first possible value becomes the
                    // only swimlane. With no values at all, the set stays empty.
                    swimlaneValues = setOf(possibleValues.first())
                }
            }
            result.stringValues = swimlaneValues

            // A default card type is set only if some value is left over for cards, and is one of
            // those.
            val possibleTaskValues = possibleValues.filter { it !in swimlaneValues }
            if (possibleTaskValues.isNotEmpty()) {
                val task = IssueTypeSuppliedField.Types.TASK.presentation(LocaleUtil.DEFAULT_LOCALE)
                // Task is checked against all possible values, not only the leftovers. When Task
                // is absent, the first leftover value is used.
                if (possibleValues.contains(task)) {
                    result.defaultCardType = task
                } else {
                    result.defaultCardType = possibleTaskValues.first()
                }
            }
            return result
        }
        return null
    }

    /**
     * The backlog is built for the same projects and takes the board's name.
     */
    fun createAgile(name: String, projects: Iterable<XdProject>, creator: XdUser): XdAgile =
            getBuilderNoBacklog(projects.toList(), creator)
                    .withName(name)
                    .withVisibleFor(AgileAccessSettings(true))
                    .withUpdatableBy(AgileAccessSettings(true))
                    .withBacklog(getBacklog(projects, name, creator))
                    .build()

    /**
     * Returns the first estimation-type field whose name starts with the default-locale estimation
     * message, or null.
     */
    private fun getEstimationField(projects: Iterable<XdProject>, currentUser: XdUser): XdCustomFieldPrototype? {
        return getAvailableEstimationFields(projects, currentUser)
                .firstOrNull { field -> field.isEstimationField() && field.name.startsWith(localizer.getDefaultMsg("youtrack.timetracking.estimation")) }
    }
}
