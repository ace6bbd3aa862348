/*
 * Assembles and persists a new agile board from settings gathered through a chain of copy-on-write
 * setters. Each `with…` method copies the builder through the private copy constructor, changes
 * only the copy and returns it. The receiver's own fields stay as they were, though
 * `withSwimlaneSettings` also deletes the settings entity the receiver holds. `build()` creates
 * the `XdAgile` in one `XdAgile.new` block, copying fields and calling private helpers for
 * sprints, access rights and columns. It then hands the finished board to each extension. A
 * creator must be set before `build()`, because it is dereferenced with `!!`.
 */
package jetbrains.youtrack.agile.persistence.builder

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdAgileColumnFieldValue
import jetbrains.youtrack.agile.persistence.XdWipLimit
import jetbrains.youtrack.agile.persistence.card.XdCardSettings
import jetbrains.youtrack.agile.persistence.color.XdCardColorCoding
import jetbrains.youtrack.agile.persistence.swimlane.XdSwimlaneSettings
import jetbrains.youtrack.agile.sprint.logic.ChangeAgileSettingsUtil
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.persistent.XdSavedQuery
import kotlinx.dnq.query.addAll
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.first

class AgileBoardBuilder() {
    companion object {
        /**
         * Fallback limits that `build()` applies only when the new board's own value is below 1.
         */
        private const val DEFAULT_MAX_TASKS_PER_COLUMN = 30
        private const val DEFAULT_MAX_SWIMLINES = 10
    }

    /**
     * Copies every field by reference, so projects, columns, extensions and entities are shared
     * between builder copies rather than duplicated. A field added to the class must also be
     * copied here, or each `with…` call would reset it to its default.
     */
    private constructor(builder: AgileBoardBuilder) : this() {
        name = builder.name
        projects = builder.projects
        creator = builder.creator
        visibleFor = builder.visibleFor
        updatableBy = builder.updatableBy
        columnsPrototype = builder.columnsPrototype
        colorCoding = builder.colorCoding
        estimationPrototype = builder.estimationPrototype
        swimlaneSettings = builder.swimlaneSettings
        backlog = builder.backlog
        sprintField = builder.sprintField
        isExplicit = builder.isExplicit
        disableSprints = builder.disableSprints
        addNewIssueToKanban = builder.addNewIssueToKanban
        columns = builder.columns
        extensions = builder.extensions
        explicitQuery = builder.explicitQuery
        orphansAtTheTop = builder.orphansAtTheTop
        hideOrphansSwimlane = builder.hideOrphansSwimlane
        cardOnSeveralSprints = builder.cardOnSeveralSprints
        hideSubtasksOfCards = builder.hideSubtasksOfCards
        flatBacklog = builder.flatBacklog
        cardSettings = builder.cardSettings
    }

    var name: String? = null
    var projects: List<XdProject> = listOf()
    private var creator: XdUser? = null
    private var updatableBy: AgileAccessSettings? = null
    private var visibleFor: AgileAccessSettings? = null
    private var columnsPrototype: XdCustomFieldPrototype? = null
    private var columns: Iterable<BuilderColumn>? = null
    private var colorCoding: XdCardColorCoding? = null
    private var estimationPrototype: XdCustomFieldPrototype? = null
    private var swimlaneSettings: XdSwimlaneSettings? = null
    private var backlog: XdSavedQuery? = null
    private var sprintField: XdCustomFieldPrototype? = null
    /**
     * Sprints are explicit unless `withSprintField` or `withSprintOptions(false, …)` switches this
     * off.
     */
    private var isExplicit: Boolean = true
    private var disableSprints: Boolean = false
    private var addNewIssueToKanban: Boolean = false
    private var extensions: Collection<AgileBoardBuilderExtension>? = null
    private var explicitQuery: String? = null
    private var cardOnSeveralSprints = false
    private var hideOrphansSwimlane = false
    private var orphansAtTheTop = true
    private var hideSubtasksOfCards = false
    private var flatBacklog = false
    private var cardSettings: XdCardSettings? = null

    fun withName(name: String): AgileBoardBuilder {
        val builder = createCopy()
        builder.name = name
        return builder
    }

    fun withProjects(projects: List<XdProject>): AgileBoardBuilder {
        val builder = createCopy()
        builder.projects = projects
        return builder
    }

    /**
     * Selecting a sync field forces non-explicit mode and re-enables sprints. A later
     * `withSprintOptions` call can still override both flags, so call order decides the result.
     */
    fun withSprintField(prototype: XdCustomFieldPrototype): AgileBoardBuilder {
        val builder = createCopy()
        builder.sprintField = prototype
        builder.disableSprints = false
        builder.isExplicit = false
        return builder
    }

    /**
     * Explicit mode drops any sync field, so the two modes never coexist. With `isExplicit` false,
     * a field set earlier by `withSprintField` is kept.
     */
    fun withSprintOptions(isExplicit: Boolean, disableSprints: Boolean): AgileBoardBuilder {
        val builder = createCopy()
        if (isExplicit) {
            builder.sprintField = null
        }
        builder.isExplicit = isExplicit
        builder.disableSprints = disableSprints
        return builder
    }

    fun withExplicitQuery(query: String): AgileBoardBuilder {
        val builder = createCopy()
        builder.explicitQuery = query
        return builder
    }

    /**
     * Replaces the whole project list with a single project rather than appending to it.
     */
    fun withProject(project: XdProject): AgileBoardBuilder {
        return withProjects(listOf(project))
    }

    fun withSwimlaneSettings(settings: XdSwimlaneSettings?): AgileBoardBuilder {
        // Passing null also deletes the receiver's previous entity, leaving the copy with no
        // swimlane settings.
        val builder = createCopy()
        // The previously assigned settings entity is replaced, so it is removed
        swimlaneSettings?.delete()
        builder.swimlaneSettings = settings
        return builder
    }

    fun withCreator(creator: XdUser): AgileBoardBuilder {
        val builder = createCopy()
        builder.creator = creator
        return builder
    }

    fun withColorCoding(colorCoding: XdCardColorCoding?): AgileBoardBuilder {
        val builder = createCopy()
        builder.colorCoding = colorCoding
        return builder
    }

    fun withBacklog(query: XdSavedQuery?): AgileBoardBuilder {
        val builder = createCopy()
        builder.backlog = query
        return builder
    }

    fun withColumns(columns: Iterable<BuilderColumn>): AgileBoardBuilder {
        val builder = createCopy()
        builder.columns = columns
        return builder
    }

    fun withUpdatableBy(settings: AgileAccessSettings?): AgileBoardBuilder {
        val builder = createCopy()
        builder.updatableBy = settings
        return builder
    }

    fun withVisibleFor(settings: AgileAccessSettings?): AgileBoardBuilder {
        val builder = createCopy()
        builder.visibleFor = settings
        return builder
    }

    fun withColumnsPrototype(prototype: XdCustomFieldPrototype?): AgileBoardBuilder {
        val builder = createCopy()
        builder.columnsPrototype = prototype
        return builder
    }

    fun withEstimationPrototype(prototype: XdCustomFieldPrototype?): AgileBoardBuilder {
        val builder = createCopy()
        builder.estimationPrototype = prototype
        return builder
    }

    fun withExtensions(extensions: Collection<AgileBoardBuilderExtension>?): AgileBoardBuilder {
        val builder = createCopy()
        // `toList()` takes a snapshot, so later changes to the caller's collection do not reach
        // the built board.
        builder.extensions = extensions?.toList()
        return builder
    }

    fun withCardOnSeveralSprints(value: Boolean): AgileBoardBuilder {
        val builder = createCopy()
        builder.cardOnSeveralSprints = value
        return builder
    }

    fun withOrphansAtTheTop(value: Boolean): AgileBoardBuilder {
        val builder = createCopy()
        builder.orphansAtTheTop = value
        return builder
    }

    fun withHideOrphansSwimlanes(value: Boolean): AgileBoardBuilder {
        val builder = createCopy()
        builder.hideOrphansSwimlane = value
        return builder
    }

    fun withHideSubtasksOfCards(value: Boolean): AgileBoardBuilder {
        val builder = createCopy()
        builder.hideSubtasksOfCards = value
        return builder
    }

    fun withAddNewIssueToKanban(value: Boolean): AgileBoardBuilder {
        val builder = createCopy()
        builder.addNewIssueToKanban = value
        return builder
    }

    fun withFlatBacklog(value: Boolean): AgileBoardBuilder {
        val builder = createCopy()
        builder.flatBacklog = value
        return builder
    }

    fun withCardSettings(cardSettings: XdCardSettings?): AgileBoardBuilder {
        val builder = createCopy()
        builder.cardSettings = cardSettings
        return builder
    }

    /**
     * Persists a new board each time it is called. The extensions run only after the entity block
     * has finished.
     */
    fun build(): XdAgile {
        val agile = XdAgile.new {
            name = agileName
            projects.addAll(this@AgileBoardBuilder.projects)
            // Throws `NullPointerException` if `withCreator` was never called.
            owner = this@AgileBoardBuilder.creator!!
            explicitQuery = this@AgileBoardBuilder.explicitQuery
            // Runs after the projects are added, because sprint setup looks up the sync field's
            // project fields through `xdAgile.projects`.
            initSprintOption(this)
            setUpdatableBy(this)
            setVisibleFor(this)
            initColumnsField(this)
            swimlaneSettings = this@AgileBoardBuilder.swimlaneSettings
            timePrototype = this@AgileBoardBuilder.estimationPrototype
            addNewIssueToKanban = this@AgileBoardBuilder.addNewIssueToKanban
            colorCoding = this@AgileBoardBuilder.colorCoding
            backlog = this@AgileBoardBuilder.backlog
            // A value below 1, such as 0, becomes 10, while any value of 1 or more on the new
            // entity is kept. The same rule gives 30 for tasks per column.
            if (maxSwimlanes < 1) {
                maxSwimlanes = DEFAULT_MAX_SWIMLINES
            }
            if (maxTasksPerColumn < 1) {
                maxTasksPerColumn = DEFAULT_MAX_TASKS_PER_COLUMN
            }
            cardOnSeveralSprints = this@AgileBoardBuilder.cardOnSeveralSprints
            hideOrphansSwimlane = this@AgileBoardBuilder.hideOrphansSwimlane
            orphansAtTheTop = this@AgileBoardBuilder.orphansAtTheTop
            hideSubtasksOfCards = this@AgileBoardBuilder.hideSubtasksOfCards
            flatBacklog = this@AgileBoardBuilder.flatBacklog
            cardSettings = this@AgileBoardBuilder.cardSettings
        }
        // Extensions see the fully initialised board and run in the order of the stored list.
        extensions?.forEach { ext -> ext.extend(agile) }
        return agile
    }

    /**
     * An explicit name wins; otherwise the first project's name is used, or an empty string when
     * there are no projects. For example, with name null and projects [A, B], the board is named
     * after A.
     */
    private val agileName: String
        get() {
            var name = name
            if (name == null) {
                name = projects.firstOrNull()?.name ?: ""
            }
            return name
        }

    private fun initSprintOption(xdAgile: XdAgile) {
        xdAgile.sprintSyncField = sprintField
        xdAgile.isExplicit = isExplicit
        xdAgile.disableSprints = disableSprints
        // Sprint naming and creation happen only in sync-field mode, so explicit boards are left
        // with whatever sprints the entity already has.
        if (xdAgile.sprintSyncField != null) {
            // Assumes the board already holds at least one sprint at this point.
            val firstSprint = xdAgile.sprints.first()
            // Takes the first project, in the board's project order, for which the sync prototype
            // has a project field.
            val projectField = xdAgile.projects.asSequence().mapNotNull { sprintField?.getProjectCustomField(it) }.firstOrNull()
            // The first sprint takes the sync field's empty value text as its name
            projectField?.nullValueText?.let { firstSprint.name = it }
            // Runs after the first sprint is renamed, so a sprint created for the empty-value text
            // is not duplicated by name.
            ChangeAgileSettingsUtil.createMissingSprints(xdAgile)
        }
    }

    /**
     * With no settings given, the board keeps its entity defaults. Otherwise the groups and users
     * are appended to the board's existing sets.
     */
    private fun setUpdatableBy(xdAgile: XdAgile) {
        updatableBy?.let { updatableBy ->
            xdAgile.updateableByProjectBased = updatableBy.isProjectBased
            xdAgile.updateableByGroups.addAll(updatableBy.groups)
            xdAgile.updateableByUsers.addAll(updatableBy.users)
        }
    }

    /**
     * Same pattern as `setUpdatableBy`, applied to the visibility rights.
     */
    private fun setVisibleFor(xdAgile: XdAgile) {
        visibleFor?.let { visibleFor ->
            xdAgile.visibleForProjectBased = visibleFor.isProjectBased
            xdAgile.visibleForGroups.addAll(visibleFor.groups)
            xdAgile.visibleForUsers.addAll(visibleFor.users)
        }
    }

    /**
     * Maps builder columns onto board columns. Each column's first name creates or reuses the
     * column, and any further names become extra field values of that column. For example,
     * [["Open"], [], ["In Progress", "Review"]] gives "Open" ordinal 0, and "In Progress" ordinal
     * 1 with "Review" added as a field value.
     */
    private fun initColumnsField(xdAgile: XdAgile) {
        xdAgile.statePrototype = columnsPrototype
        columns?.let {
            var ordinal = 0
            // Columns with no names are skipped and use up no ordinal, so ordinals stay
            // consecutive from 0.
            it.filter { it.names.isNotEmpty() }.forEach { builderColumn ->
                val agileColumn = xdAgile.getOrCreateColumn(builderColumn.names.first())
                builderColumn.names.drop(1).forEach { additionalName ->
                    agileColumn.fieldValues.add(XdAgileColumnFieldValue.new {
                        name = additionalName
                    })
                }
                agileColumn.ordinal = ordinal++
                if (builderColumn.min != null || builderColumn.max != null) {
                    agileColumn.wipLimit = XdWipLimit.new {
                        max = builderColumn.max
                        min = builderColumn.min
                    }
                }
            }
        }
    }

    /**
     * Every setter goes through this copy, which keeps earlier builders in a chain reusable as
     * templates.
     */
    private fun createCopy(): AgileBoardBuilder { return AgileBoardBuilder(this) }
}
