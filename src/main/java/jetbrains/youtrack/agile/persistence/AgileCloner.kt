/*
 * Builds the clone in one XdAgile.new block. Scalar settings and shared links (projects, groups,
 * users, prototypes) are copied by reference. Owned children get new entities: columns with their
 * values and WIP limits, swimlane settings, colour coding and card settings, so editing the clone
 * leaves the source untouched. Each private helper copies one kind of child, and a subtype it does
 * not handle yields null, leaving that setting unset on the clone. The order of the assignments
 * matters, because some later steps read values that earlier steps set on the clone.
 */
package jetbrains.youtrack.agile.persistence

import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.charisma.service.generateUniqueName
import jetbrains.charisma.service.userProfileService
import jetbrains.youtrack.agile.persistence.card.XdCardField
import jetbrains.youtrack.agile.persistence.card.XdCardSettings
import jetbrains.youtrack.agile.persistence.color.XdCardColorCoding
import jetbrains.youtrack.agile.persistence.color.XdFieldBasedColorCoding
import jetbrains.youtrack.agile.persistence.color.XdProjectBasedColorCoding
import jetbrains.youtrack.agile.persistence.parser.AgileQueryBuilder
import jetbrains.youtrack.agile.persistence.swimlane.XdAttributeBasedSwimlaneSettings
import jetbrains.youtrack.agile.persistence.swimlane.XdIssueBasedSwimlaneSettings
import jetbrains.youtrack.agile.persistence.swimlane.XdSwimlaneSettings
import jetbrains.youtrack.agile.sprint.logic.ChangeAgileSettingsUtil
import jetbrains.youtrack.persistent.XdSavedQuery
import kotlinx.dnq.query.addAll
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.first
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.query
import kotlinx.dnq.toXd
import org.springframework.stereotype.Service

/**
 * Copies a board's settings into a new board that the current user owns; sprints and their issues
 * are not copied, but a sync field gives the clone its sprints as it does a new board. The clone
 * gets its own copy of the backlog search.
 */
@Service
class AgileCloner {
    /**
     * owner is set before backlog because copyBacklog saves the search for board.owner. projects
     * is set before the sync-field block because sprint naming reads the clone's projects.
     */
    fun clone(source: XdAgile): XdAgile = XdAgile.new {
        val board = this
        // generateUniqueName is given a check that passes only when no board already has the
        // candidate name, so the clone never shares a name with an existing board.
        name = generateUniqueName(source.name, " (copy)") { XdAgile.query(XdAgile::name eq it).isEmpty }
        owner = xdLoggedInUser
        // Projects are linked, not copied: both boards point at the same project entities. The
        // same holds for the visibility and update groups and users below.
        projects.addAll(source.projects.asSequence().toList())
        explicitQuery = source.explicitQuery
        isExplicit = source.isExplicit
        disableSprints = source.disableSprints
        sprintSyncField = source.sprintSyncField
        // The first of the clone's projects that has the sync field attached supplies its
        // nullValueText as the name of the board's first sprint. If no project has the field
        // attached, the name is left as it is. Because first() is called on the sprints, the new
        // board must already hold a sprint at this point.
        sprintSyncField?.let { field ->
            projects.asSequence().mapNotNull { field.getProjectCustomField(it) }.firstOrNull()?.nullValueText?.let { sprints.first().name = it }
            ChangeAgileSettingsUtil.createMissingSprints(board)
        }
        addNewIssueToKanban = source.addNewIssueToKanban
        cardOnSeveralSprints = source.cardOnSeveralSprints
        hideSubtasksOfCards = source.hideSubtasksOfCards
        hideOrphansSwimlane = source.hideOrphansSwimlane
        orphansAtTheTop = source.orphansAtTheTop
        colorizeCustomFields = source.colorizeCustomFields
        flatBacklog = source.flatBacklog
        maxSwimlanes = source.maxSwimlanes
        maxTasksPerColumn = source.maxTasksPerColumn
        timePrototype = source.timePrototype
        // With a backlog present, the clone gets a new saved search rather than a shared link, so
        // changing one board's backlog query leaves the other's alone. With no backlog, the
        // clone's backlog stays null.
        backlog = source.backlog?.let { copyBacklog(it, source.name, board) }
        visibleForProjectBased = source.visibleForProjectBased
        updateableByProjectBased = source.updateableByProjectBased
        visibleForGroups.addAll(source.visibleForGroups.asSequence().toList())
        visibleForUsers.addAll(source.visibleForUsers.asSequence().toList())
        updateableByGroups.addAll(source.updateableByGroups.asSequence().toList())
        updateableByUsers.addAll(source.updateableByUsers.asSequence().toList())
        statePrototype = source.statePrototype
        // Columns are copied in sortedColumns order and keep their ordinals. Each value is copied
        // by name only, and a WIP limit becomes a new entity with the same min and max. So a
        // column with values "Open" and "Done" and a limit of 1..5 gets two new values named
        // "Open" and "Done" and its own 1..5 limit.
        source.sortedColumns.asSequence().forEach { column ->
            val copy = XdAgileColumn.new { agile = board; ordinal = column.ordinal }
            column.fieldValues.asSequence().forEach { value -> copy.fieldValues.add(XdAgileColumnFieldValue.new { name = value.name }) }
            column.wipLimit?.let { limit -> copy.wipLimit = XdWipLimit.new { min = limit.min; max = limit.max } }
        }
        // A swimlane or colour-coding subtype that the helpers do not handle makes these null, so
        // the clone ends up without that setting.
        swimlaneSettings = source.swimlaneSettings?.let { copySwimlaneSettings(it) }
        colorCoding = source.colorCoding?.let { copyColorCoding(it) }
        cardSettings = source.cardSettings?.let { copyCardSettings(it) }
    }

    /**
     * A new search of the clone's owner whose query names the clone where the source's named the
     * source board.
     */
    private fun copyBacklog(source: XdSavedQuery, sourceBoard: String, board: XdAgile): XdSavedQuery =
        userProfileService.getSearchRequest(board.owner).save(
            generateUniqueName(source.name, " (copy)") { XdSavedQuery.query(XdSavedQuery::name eq it).isEmpty },
            null,
            source.query.orEmpty().replace(notOnBoard(sourceBoard), notOnBoard(board.name))).toXd()

    /**
     * Renders, as query text, the clause that matches issues not on the named board. copyBacklog
     * replaces every exact occurrence of the source board's clause with the clone's. A query that
     * lacks that exact text is copied unchanged, and a null query becomes the empty string.
     */
    private fun notOnBoard(name: String) = AgileQueryBuilder().appendHasBoard(name, false).toQuery()

    /**
     * For attribute-based settings, stringValues is assigned in also, after the entity is created.
     * The issue-based branch copies values directly inside the new-block.
     */
    private fun copySwimlaneSettings(source: XdSwimlaneSettings): XdSwimlaneSettings? = when (source) {
        is XdAttributeBasedSwimlaneSettings -> XdAttributeBasedSwimlaneSettings.new {
            field = source.field
            predefinedFieldPresentation = source.predefinedFieldPresentation
            enabled = source.enabled
        }.also { it.stringValues = source.stringValues.toList() }
        is XdIssueBasedSwimlaneSettings -> XdIssueBasedSwimlaneSettings.new {
            field = source.field
            values = source.values
            defaultCardType = source.defaultCardType
            enabled = source.enabled
        }
        else -> null
    }

    /**
     * The project colours are written back one entry at a time, and each setProjectColor call
     * rewrites the whole stored string from the map built so far.
     */
    private fun copyColorCoding(source: XdCardColorCoding): XdCardColorCoding? = when (source) {
        is XdFieldBasedColorCoding -> XdFieldBasedColorCoding.new { prototype = source.prototype }
        is XdProjectBasedColorCoding -> XdProjectBasedColorCoding.new {}.also { copy ->
            source.projectColors.forEach { (project, color) -> copy.setProjectColor(project, color) }
        }
        else -> null
    }

    /**
     * Each new card field points at the same prototype and presentation entities as its source, so
     * only the list of fields is owned by the copy.
     */
    private fun copyCardSettings(source: XdCardSettings): XdCardSettings = XdCardSettings.new {
        source.fields.asSequence().forEach { field ->
            fields.add(XdCardField.new { this.field = field.field; presentation = field.presentation })
        }
    }
}
