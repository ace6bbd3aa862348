/*
 * Builds a version-based agile board by setting, for the board's projects, a sprint field, a
 * columns prototype and its columns on the given builder. The columns prototype comes from
 * KanbanAgileTemplate for the logged-in user, and the columns are derived from it. The sprint
 * field is chosen from the version-type custom field prototypes attached to every board project.
 * The fix-versions field is preferred, then the first such prototype, and a localized bad-request
 * error is thrown when none qualifies.
 */
package jetbrains.youtrack.agile.templates

import jetbrains.charisma.customfields.complex.version.multiVersionFieldType
import jetbrains.charisma.customfields.complex.version.singleVersionFieldType
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.getProjectCustomField
import jetbrains.charisma.customfields.persistence.prototypes
import jetbrains.charisma.customfields.predefined.issueFixVersions
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.youtrack.agile.persistence.builder.AgileBoardBuilder
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException
import kotlinx.dnq.query.asIterable

object VersionBasedAgileTemplate : PreconfiguredAgileTemplate() {
    override val name: String = "version"

    override fun apply(builder: AgileBoardBuilder): AgileBoardBuilder {
        val currentUser = xdLoggedInUser
        val projects = builder.projects
        val columnsField = KanbanAgileTemplate.findColumnPrototype(projects, currentUser)
        // The columns depend on the prototype found in the previous step, so these two lookups
        // must stay in this order.
        val columns = getColumns(projects, columnsField, currentUser)

        return builder
                .withSprintField(getVersionField(builder.projects))
                .withColumnsPrototype(columnsField)
                .withColumns(columns)
    }

    private fun getVersionField(projects: Iterable<XdProject>): XdCustomFieldPrototype {
        // Multi-version prototypes are listed before single-version ones, so the fallback below
        // prefers a multi-version field.
        val prototypes = (multiVersionFieldType.prototypes + singleVersionFieldType.prototypes).asIterable()
        val accessible = filterFieldsAccessibleInAllProjects(prototypes, projects)

        val fixVersions = issueFixVersions.prototypeNullable
        // The predefined fix-versions prototype is only chosen when it exists and is attached to
        // every board project.
        if (fixVersions != null && fixVersions in accessible)
            return fixVersions

        // Throws when no version field is attached to all the board's projects.
        return accessible.firstOrNull() ?: throw LocalizedBadRequestException("VersionBasedAgileTemplate.no_version_field")
    }

    private fun filterFieldsAccessibleInAllProjects(prototypes: Iterable<XdCustomFieldPrototype>, projects: Iterable<XdProject>): Iterable<XdCustomFieldPrototype> {
        // With an empty project list, all() is true, so every prototype passes.
        return prototypes.filter { prototype ->
            projects.all { project ->
                project.getProjectCustomField(prototype) != null
            }
        }
    }
}
