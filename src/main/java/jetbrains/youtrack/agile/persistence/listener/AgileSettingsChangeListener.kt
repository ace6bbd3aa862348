/*
 * Keeps board data consistent when a board is created, updated or removed. A new board
 * reinitialises the agile cache, and removing a non-private board is written to the security log.
 * An update compares the old snapshot with the current entity using hasChanges, getAddedLinks and
 * getRemovedLinks. When the board's projects change, the backlog query, project swimlanes, column
 * values, sprints and sprint issue links are adjusted. Every update then checks for sprint-scheme
 * migrations, cache reinitialisation and owner changes.
 */
package jetbrains.youtrack.agile.persistence.listener

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.getProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import jetbrains.charisma.keyword.predefinedFieldProject
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdAgileColumn
import jetbrains.youtrack.agile.persistence.getPossibleValues
import jetbrains.youtrack.agile.persistence.removeIssueWithoutSwimlanes
import jetbrains.youtrack.agile.persistence.swimlane.XdAttributeBasedSwimlaneSettings
import jetbrains.youtrack.agile.persistence.swimlane.XdAttributeValue
import jetbrains.youtrack.agile.persistence.swimlane.generateBacklogQuery
import jetbrains.youtrack.agile.persistence.swimlane.hasDefaultBacklogQuery
import jetbrains.youtrack.agile.settings.agileCache
import jetbrains.youtrack.agile.sprint.logic.ChangeAgileSettingsUtil
import jetbrains.youtrack.core.KSecurityLogging
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.gaprest.db.util.asIterable
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.flatMapDistinct
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList
import kotlinx.dnq.util.getAddedLinks
import kotlinx.dnq.util.getRemovedLinks
import kotlinx.dnq.util.hasChanges
import org.springframework.stereotype.Service

@Service
class AgileSettingsChangeListener : AgileEntityListener<XdAgile> {
    companion object : KSecurityLogging()

    override val entityType: XdEntityType<XdAgile>
        get() = XdAgile

    override fun addedSync(added: XdAgile) {
        // A new board changes what the cache holds, so the whole cache is rebuilt.
        agileCache.init()
    }

    override fun updatedSync(old: XdAgile, current: XdAgile) {
        // These five steps run only when the project links changed. The later handlers check their
        // own properties on every update.
        if (old hasChanges XdAgile::projects) {
            updateBacklog(old, current)
            updateSwimlaneSettings(old, current)
            updateColumnSettings(current)
            updateSprints(old, current)
            updateIssues(old, current)
        }
        // Runs on every update and returns early when none of the sprint-scheme properties
        // changed.
        handleSprintsSettings(old, current)
        handleCache(old)
        handleOwnerChange(old, current)
    }

    override fun removedSync(removed: XdAgile) {
        if (!removed.isPrivate) {
            // Removal of private boards is not logged.
            securityLogger.info("Board ${removed.name} was removed")
        }
    }

    // Archives sprints whose synced field values exist only in projects removed from the board
    private fun updateSprints(old: XdAgile, current: XdAgile) {
        current.sprintSyncField?.takeIf {
            !current.disableSprints
        }?.let { sprintSyncField ->
            val removedSprints = getFieldValuesForProjects(sprintSyncField, old.getRemovedLinks(XdAgile::projects))
            val currentSprints = getFieldValuesForProjects(sprintSyncField, current.projects)
            // Set difference. If removed projects offer {S1, S2} and current projects still offer
            // {S2}, only S1 is archived, because S2 is still used by the board.
            val sprintsToArchive = removedSprints - currentSprints
            for (sprintName in sprintsToArchive) {
                // Names with no matching sprint on the board are skipped.
                current.findSprint(sprintName)?.apply {
                    archived = true
                }
            }
        }
    }

    private fun getFieldValuesForProjects(field: XdCustomFieldPrototype, projects: XdQuery<XdProject>): Iterable<String> {
        val result = hashSetOf<String>()
        for (project in projects.asIterable()) {
            (getProjectCustomField(project, field)?.bundle as? XdFieldBundle<*>)?.apply {
                result.addAll(children.asIterable().map { it.name })
            }
        }
        return result
    }

    private fun updateIssues(old: XdAgile, current: XdAgile) {
        for (project in old.getRemovedLinks(XdAgile::projects).asIterable()) {
            // Links to projects that were deleted outright are skipped.
            if (!project.isRemoved) {
                val logic = current.sprintLogic
                for (sprint in current.sprints.asIterable()) {
                    // Only issues explicitly linked to the sprint and belonging to the removed
                    // project are detached. Issues from the remaining projects stay.
                    val issues = logic.getExplicitIssues(sprint).query(XdIssue::project eq project)
                    for (issue in issues.asIterable()) {
                        sprint.removeIssueWithoutSwimlanes(issue)
                    }
                }
            }
        }
    }


    private fun updateColumnSettings(current: XdAgile) {
        current.statePrototype?.let { stateField ->
            val possibleValues = current.getPossibleValues(stateField).toSet()
            // flatMapDistinct visits a value shared by several columns once, so it is deleted at
            // most once.
            current.columnSettings.flatMapDistinct(XdAgileColumn::fieldValues).asIterable().forEach { fieldValue ->
                if (!possibleValues.contains(fieldValue.name)) {
                    fieldValue.delete()
                }
            }
        }
    }

    private fun updateBacklog(old: XdAgile, current: XdAgile) {
        // The query is regenerated only if the board still has projects, the old query was the
        // default one, and the backlog was not edited in this same update. A custom query is left
        // alone.
        if (current.projects.isNotEmpty() && old.hasDefaultBacklogQuery() && !(old hasChanges XdAgile::backlog)) {
            current.backlog?.let { backlog ->
                backlog.query = current.generateBacklogQuery()
            }
        }
    }

    private fun updateSwimlaneSettings(old: XdAgile, current: XdAgile) {
        val swimlaneSettings = current.swimlaneSettings
        // Only attribute swimlanes keyed on the predefined project field track the board's
        // projects. Other swimlane kinds are not touched.
        if (swimlaneSettings is XdAttributeBasedSwimlaneSettings && swimlaneSettings.filterField == predefinedFieldProject) {
            val currentProjects = current.projects.asIterable().map { it.shortName }.toSet()
            // The values are copied to a list first, so deleting entries does not disturb the
            // iteration.
            val values = swimlaneSettings.values.toList()
            values.forEach { attributeValue ->
                if (!currentProjects.contains(attributeValue.name)) {
                    attributeValue.delete()
                }
            }

            // Added projects that already have a swimlane value by short name get no duplicate.
            val valueNames = values.map { it.name }.toSet()
            old.getAddedLinks(XdAgile::projects).asSequence().forEach { project ->
                if (!valueNames.contains(project.shortName)) {
                    XdAttributeValue.new {
                        name = project.shortName
                        parent = swimlaneSettings
                    }
                }
            }
        }
    }

    // Sprints and their issue links follow a change of the sprint scheme: explicit or by the
    // board's query and sync field, with sprints or without.
    private fun handleSprintsSettings(old: XdAgile, current: XdAgile) {
        // Nothing to migrate unless the explicit flag, the sprints flag or the sync field changed.
        if (listOf(XdAgile::isExplicit, XdAgile::disableSprints, XdAgile::sprintSyncField).none { property -> old hasChanges property }) {
            return
        }
        // orEmpty lets the migration calls below receive a non-null query.
        val oldQuery = old.explicitQuery.orEmpty()
        // Branches by old and new scheme. Explicit to explicit acts only when sprints become
        // disabled. Explicit to query-based switches to no sprints if sprints are disabled or no
        // sync field is set, and otherwise converts links to a query. Query-based to query-based
        // only changes the sync field. Query-based to explicit is chosen by the old sync field and
        // the sprints flag.
        when {
            old.isExplicit && current.isExplicit -> if (current.disableSprints && !old.disableSprints) {
                ChangeAgileSettingsUtil.migrateAgileToNoSprintsExplicitScheme(current)
            }
            old.isExplicit -> if (current.disableSprints || current.sprintSyncField == null) {
                ChangeAgileSettingsUtil.migrateAgileToNoSprintsImplicitScheme(current)
            } else {
                ChangeAgileSettingsUtil.migrateAgileFromExplicitLinkToQuery(current)
            }
            !current.isExplicit -> ChangeAgileSettingsUtil.changeSprintSyncField(current)
            old.sprintSyncField == null -> ChangeAgileSettingsUtil.migrateAgileFromNoSprintToExplicitScheme(current, oldQuery)
            current.disableSprints -> ChangeAgileSettingsUtil.migrateAgileToNoSprintsExplicitScheme(current, old.sprintSyncField, oldQuery)
            else -> ChangeAgileSettingsUtil.migrateAgileFromQueryToExplicitLink(current, old.sprintSyncField, oldQuery)
        }
    }

    private fun handleCache(old: XdAgile) {
        // The cache is rebuilt only when one of these five properties changed in this update.
        if (listOf(XdAgile::projects,
                        XdAgile::sprintSyncField,
                        XdAgile::defaultSprint,
                        XdAgile::disableSprints,
                        XdAgile::addNewIssueToKanban).any { property -> old hasChanges property }) {
            agileCache.init()
        }
    }

    private fun handleOwnerChange(old: XdAgile, current: XdAgile) {
        if (old hasChanges XdAgile::owner) {
            // Logs the owner's login before and after the change.
            securityLogger.info("Board owner changed for board ${current.name}: ${old.owner.login} -> ${current.owner.login}")
        }
    }

}
