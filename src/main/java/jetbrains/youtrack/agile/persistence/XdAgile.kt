/*
 * Defines the persistent agile board, which owns its sprints, columns and swimlane, card and
 * color-coding settings, and links to projects, users, groups and custom field prototypes. Boards
 * made through the companion's new get a creator, a first sprint and default flags before the
 * caller's initializer runs. beforeFlush then checks and normalizes the fields before they are
 * stored. Access checks go through ownership, app admin permission, project-based flags and
 * explicit user and group lists: READ uses the visibility lists and any other operation uses the
 * update lists. Column order is a dense run of ordinals that is rewritten whenever a column is
 * placed, and sprint questions go to a SprintLogic looked up on each access.
 */
package jetbrains.youtrack.agile.persistence

import javax.ws.rs.ForbiddenException

import jetbrains.charisma.customfields.complex.common.BundleCustomFieldType
import jetbrains.charisma.customfields.complex.common.SingleBundleFieldType
import jetbrains.charisma.customfields.complex.common.XdFieldValue
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.isEstimationField
import jetbrains.charisma.persistence.customfields.getUserActionJobProcessor
import jetbrains.charisma.persistent.getXdLoggedInUser
import jetbrains.charisma.persistent.isReadonly
import jetbrains.charisma.persistent.security.hasPermissionInAtLeasOneProject
import jetbrains.charisma.service.UniqueNameUtil
import jetbrains.exodus.core.execution.Job
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.webr.runtime.templateComponent.LogicException
import jetbrains.youtrack.agile.Localization
import jetbrains.youtrack.agile.persistence.card.XdCardSettings
import jetbrains.youtrack.agile.persistence.color.XdCardColorCoding
import jetbrains.youtrack.agile.persistence.swimlane.NoSwimlanesLogic
import jetbrains.youtrack.agile.persistence.swimlane.SwimlaneSettingsLogic
import jetbrains.youtrack.agile.persistence.swimlane.XdSwimlaneSettings
import jetbrains.youtrack.agile.settings.getFieldValueByName
import jetbrains.youtrack.agile.sprint.logic.SprintLogic
import jetbrains.youtrack.agile.sprint.logic.getSprintLogicProvider
import jetbrains.youtrack.core.annotations.Access
import jetbrains.youtrack.core.annotations.ApiClass
import jetbrains.youtrack.core.annotations.ApiDoc
import jetbrains.youtrack.core.annotations.ApiDocReturns
import jetbrains.youtrack.core.annotations.ApiJsIgnore
import jetbrains.youtrack.core.annotations.ApiKtIgnore
import jetbrains.youtrack.core.annotations.ApiMethod
import jetbrains.youtrack.core.annotations.ApiMpsIgnore
import jetbrains.youtrack.core.annotations.ApiProperty
import jetbrains.youtrack.core.annotations.ApiPropertyAccess
import jetbrains.youtrack.core.annotations.ApiScope
import jetbrains.youtrack.core.annotations.ApiSince
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.getLoggedInUserOrNull
import jetbrains.youtrack.core.security.getSecurity
import jetbrains.youtrack.persistent.XdSavedQuery
import jetbrains.youtrack.persistent.XdSuperUser

import kotlin.collections.lastOrNull

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.any
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.first
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.flatMapDistinct
import kotlinx.dnq.query.intersect
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.query
import kotlinx.dnq.query.size
import kotlinx.dnq.query.sortedBy
import kotlinx.dnq.query.toList
import kotlinx.dnq.toXd
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdChild0_1
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdDateTimeProp
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

import mu.KLoggable
import mu.KLogger

import org.joda.time.DateTime

@ApiClass
@ApiDoc("Represents an agile board and the set of sprints that belong to the board.")
class XdAgile(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdAgile>("Agile", LegacyStoreContainer), KLoggable {

        /**
         * The caller's init runs last, so it can replace any default set here; the first sprint is
         * created before init, under the default sprint name.
         */
        override fun new(init: XdAgile.() -> Unit) = super.new {
            // With no logged-in user the required owner link is not set here, so init is the only
            // place it can be set; beforeFlush reads owner for new boards.
            getLoggedInUserOrNull()?.let { user ->
                owner = user.toXd()
                // The creator also gets the new board in their favorites.
                owner.agileProfile.favoriteAgiles.add(this)
            }

            // New boards start explicit with sprints on, so beforeFlush will force
            // hideSubtasksOfCards off unless init clears isExplicit.
            isExplicit = true
            disableSprints = false;
            // The sprint is created without a check that its name is free, and defaultSprint is
            // not set to it.
            newSprint(getDefaultSprintName())
            createdTime = DateTime.now()
            init()
        }

        override val logger: KLogger
            get() = logger()

        @ApiMethod(scopes = [ApiScope.WORKFLOW])
        @ApiDoc("Returns a set of agile boards that have the specified name.")
        @ApiDocReturns("A set of agile boards that are assigned the specified name.")
        fun findByName(@ApiDoc("The name of an agile board.") name: String?): Iterable<XdAgile> {
            // The name must match exactly, and each match is kept only if isAccessible(READ)
            // passes for the logged-in user.
            return XdAgile.query(XdAgile::name eq name)
                    .asIterable()
                    .filterLazy { it.isAccessible(Operation.READ) }
        }
    }

    @ApiProperty(access = ApiPropertyAccess(Access.R, [ApiScope.WORKFLOW]))
    @ApiDoc("The set of sprints that are associated with the board.")
    val sprints: XdMutableQuery<XdSprint> by xdChildren0_N(XdSprint::agile)

    val projects by xdLink0_N(XdProject, onTargetDelete = OnDeletePolicy.CLEAR)

    @ApiProperty(access = ApiPropertyAccess(Access.R, [ApiScope.WORKFLOW]))
    @ApiDoc("The name of the agile board.")
    var name by xdRequiredStringProp()

    var explicitQuery by xdStringProp()
    var isExplicit by xdBooleanProp()
    var disableSprints by xdBooleanProp()
    /**
     * Stored under the database name "maxSwimlines"; beforeFlush rejects negative values, while
     * zero is allowed.
     */
    var maxSwimlanes by xdIntProp("maxSwimlines")
    var maxTasksPerColumn by xdIntProp()

    /**
     * This flag indicates that default swimlane is not needed to be displayed on agile
     * Independently on whether it's collapsed
     */
    var hideOrphansSwimlane by xdBooleanProp()

    /**
     * If this flag is set in true the Card in Agile board will be painted according agile_color_coding_color
     */
    var colorizeCustomFields by xdBooleanProp()

    /**
     * Order swimlanes by threshold or hierarchy and place orphans at the beginning if true and at the end if false
     */
    var orphansAtTheTop by xdBooleanProp()
    var hideSubtasksOfCards by xdBooleanProp()
    var cardOnSeveralSprints by xdBooleanProp()

    @ApiProperty(name = "creator", dbName = "creator", access = ApiPropertyAccess(Access.R, [ApiScope.WORKFLOW]))
    @ApiJsIgnore
    @ApiKtIgnore
    var owner by xdLink1(XdUser, "creator")

    /**
     * The three visibleFor* members are used for READ checks, and the three updateableBy* members
     * below them are used for every other operation.
     */
    val visibleForGroups by xdLink0_N(XdUserGroup, "visibleFor", onTargetDelete = OnDeletePolicy.CLEAR)
    val visibleForUsers by xdLink0_N(XdUser, onTargetDelete = OnDeletePolicy.CLEAR)
    var visibleForProjectBased by xdBooleanProp()
    val updateableByGroups by xdLink0_N(XdUserGroup, "updateableBy", onTargetDelete = OnDeletePolicy.CLEAR)
    val updateableByUsers by xdLink0_N(XdUser, onTargetDelete = OnDeletePolicy.CLEAR)
    var updateableByProjectBased by xdBooleanProp()
    /**
     * beforeFlush rejects a default sprint that is not among this board's sprints, and rejects any
     * default sprint while sprints are disabled.
     */
    var defaultSprint by xdLink0_1(XdSprint, onTargetDelete = OnDeletePolicy.CLEAR)
    var backlog by xdLink0_1(XdSavedQuery, onTargetDelete = OnDeletePolicy.CLEAR)
    var addNewIssueToKanban by xdBooleanProp()


    /**
     * Flag that means that project of the board is single
     * and board shows all issues from this project
     */
    var flatBacklog by xdBooleanProp()

    /**
     * Every column is deleted in beforeFlush while statePrototype is null.
     */
    val columnSettings by xdChildren0_N(XdAgileColumn::agile)
    /**
     * beforeFlush only accepts an estimation field here.
     */
    var timePrototype: XdCustomFieldPrototype? by xdLink0_1(XdCustomFieldPrototype, onTargetDelete = OnDeletePolicy.CLEAR)
    /**
     * The field whose values the columns map to; beforeFlush requires a single-value bundle type.
     */
    var statePrototype: XdCustomFieldPrototype? by xdLink0_1(XdCustomFieldPrototype, onTargetDelete = OnDeletePolicy.CLEAR)
    /**
     * beforeFlush requires a bundle type, and rejects this field on explicit boards or when
     * sprints are disabled.
     */
    var sprintSyncField: XdCustomFieldPrototype? by xdLink0_1(XdCustomFieldPrototype, onTargetDelete = OnDeletePolicy.CLEAR)
    var swimlaneSettings by xdChild0_1(XdSwimlaneSettings::parent)
    var cardSettings by xdChild0_1(XdCardSettings::agile)
    var colorCoding: XdCardColorCoding? by xdChild0_1(XdCardColorCoding::agile)
    var projectsColorCofing by xdStringProp()
    var createdTime by xdDateTimeProp()
    var lastVisitedTime by xdDateTimeProp()

    /**
     * Runs before the entity is written. Some checks throw a constraint validation exception, and
     * others correct fields without failing: the name is trimmed, columns are dropped,
     * hideSubtasksOfCards is reset and cardOnSeveralSprints is cleared.
     */
    override fun beforeFlush() {
        // A null timePrototype passes; only a set field that is not an estimation field is
        // rejected.
        if (timePrototype.let { it != null && !it.isEstimationField }) {
            throw constrainsValidationException(this, Localization.unsupportedEstimation(timePrototype?.presentation ?: ""))
        }
        // The name is trimmed before the slash check and is stored trimmed, so "  Team A " is
        // saved as "Team A".
        this.name = this.name.trim()
        if (this.name.contains("/")) {
            throw constrainsValidationException(this, Localization.nameCantContainSlash())
        }

        // Applies only while the entity is new, so later edits to an existing guest-owned board
        // are not rejected here.
        if (isNew && owner.isGuest()) {
            throw constrainsValidationException(this, Localization.guestCantUseAgile())
        }

        if (statePrototype == null) {
            columnSettings.asSequence().forEach { it.delete() }
        }

        // After any flush, explicit boards always have hideSubtasksOfCards set to false.
        if (isExplicit) {
            hideSubtasksOfCards = false
        }

        if (isExplicit && sprintSyncField != null) {
            throw constrainsValidationException(this, Localization.explicitBoardCantHaveSyncField())
        }

        // Disabling sprints forbids a sync field or a default sprint, but it does not remove the
        // existing sprints.
        if (disableSprints && (sprintSyncField != null || defaultSprint != null)) {
            throw constrainsValidationException(this, Localization.boardCantHaveSprints())
        }

        statePrototype?.also {
            if (it.type !is SingleBundleFieldType) {
                throw constrainsValidationException(this, Localization.badColumnsType(it.presentation))
            }
        }


        sprintSyncField?.also {
            if (it.type !is BundleCustomFieldType) {
                throw constrainsValidationException(this, Localization.badSyncFieldType(it.presentation))
            }
            // A single-value sync field cannot put one card on several sprints, so the flag is
            // cleared instead of failing the flush.
            if (cardOnSeveralSprints && !it.isMultiValue) {
                cardOnSeveralSprints = false
            }
        }

        if (maxSwimlanes < 0) {
            throw constrainsValidationException(this, Localization.negativeMaxSwimlanes())
        }

        if (maxTasksPerColumn < 0) {
            throw constrainsValidationException(this, Localization.negativeMaxTasks())
        }

        if (defaultSprint != null && !sprints.contains(defaultSprint)) {
            throw constrainsValidationException(this, Localization.defaultSprintNotInAgile())
        }
    }

    fun newUnscheduledSprint(): XdSprint {

        // A candidate name counts as free only when findSprint finds no sprint with it on this
        // board; UniqueNameUtil decides how the other candidates are built.
        var sprintName = UniqueNameUtil.generateUniqueName(this.getDefaultSprintName(), { name -> this.findSprint(name) == null })
        return this.newSprint(sprintName)
    }

    /**
     * There is no uniqueness check here, so two sprints on one board can share a name.
     */
    fun newSprint(name: String) = XdSprint.new(this, name)

    @ApiMethod(name = "findSprintByName", scopes = [ApiScope.WORKFLOW])
    @ApiDoc("Finds a specific sprint by name.")
    @ApiDocReturns("If a sprint with the specified name is found, the corresponding Sprint object is returned. Otherwise, the return value is null.")
    fun findSprint(@ApiDoc("The name of the sprint.") name: String): XdSprint? {
        // Matches exact names only; if names are duplicated, whichever sprint the query yields
        // first is returned.
        return sprints.query(XdSprint::name eq name).firstOrNull()
    }

    @ApiMethod(scopes = [ApiScope.WORKFLOW])
    @ApiMpsIgnore
    @ApiDoc("Returns the sprints that an issue is assigned to on an agile board.")
    @ApiDocReturns("The sprints that the issue is assigned to on the agile board.")
    @ApiSince("2018.1.39547")
    fun getIssueSprints(@ApiDoc("The issue for which you want to get the sprints that it is assigned to.") issue: XdIssue) =
            sprintLogic.getIssueSprints(issue).asIterable()

    /**
     * Throws LogicException when the board has no state field, because column names are resolved
     * against its values.
     */
    fun getOrCreateColumn(name: String): XdAgileColumn {
        val prototype = statePrototype ?: throw LogicException("Board is invalid")

        // A column can hold several field values, so the values of all columns are searched, and
        // the column that owns the match is returned.
        val existing = columnSettings.flatMapDistinct(XdAgileColumn::fieldValues)
                .query(XdFieldValue::name eq name)
                .firstOrNull()
        if (existing != null) {
            return existing.column
        }

        val newColumn = XdAgileColumn.new {
            this.agile = this@XdAgile
            fieldValues.add(XdAgileColumnFieldValue.new {
                this.name = name
            })
        }
        // Only a value that resolves to an XdField in the state field supplies its own ordinal.
        val value = getFieldValueByName(prototype, name) as? XdField
        // Elvis binds looser than +, so this reads as value.ordinal, otherwise the last sorted
        // column's ordinal plus one. For example, with no matching field and a last ordinal of 2,
        // the result is 3.
        val columnOrdinal = value?.ordinal ?: (sortedColumns.toList().lastOrNull()?.ordinal ?: 0) +1
        setColumnOrdinal(newColumn, columnOrdinal)
        return newColumn
    }

    /**
     * Renumbers the other columns from 0 in their current order and skips the slot being taken.
     * Moving C in A0,B1,C2 to 0 gives A=1 and B=2, then C=0. An ordinal past the end, such as 10
     * with three columns, gives the others 0 and 1 and leaves a gap before 10.
     */
    fun setColumnOrdinal(column: XdAgileColumn, ordinal: Int) {
        var i = 0
        for (state in sortedColumns.toList()) {
            if (i == ordinal) {
                i++
            }
            if (state != column) {
                state.ordinal = i
                i++
            }
        }
        column.ordinal = ordinal
    }

    val sortedColumns get() = columnSettings.sortedBy(XdAgileColumn::ordinal)
    /**
     * False when the board has no swimlane settings.
     */
    val showSwimlanes get() = swimlaneSettings?.enabled ?: false

    /**
     * Only visibility counts here, so a board that lists users or groups only in its update lists
     * is still private.
     */
    val isPrivate: Boolean
        get() {
            return !visibleForProjectBased && visibleForGroups.isEmpty && visibleForUsers.isEmpty
        }

    /**
     * Checks run in order, and the first one that applies decides the result. The user defaults to
     * the logged-in user.
     */
    fun isAccessible(operation: Operation, user: XdUser = getXdLoggedInUser()): Boolean {
        if (user is XdSuperUser || user == owner) {
            return true
        }

        // An app admin gets every operation on a non-private board; on a private board the admin
        // goes through the remaining checks like anyone else.
        if (user.hasPermission(Permission.ADMIN_UPDATE_APP)) {
            if (!isPrivate) return true
        }

        // Guests can never pass a non-READ check unless they are the owner, or an app admin on a
        // non-private board.
        if (operation != Operation.READ && user.isGuest()) {
            return false
        }

        //Check if can be accessed by flags
        if (isAccessibleProjectBased(user, operation)) {
            return true
        }

        val users = if (operation == Operation.READ) visibleForUsers else updateableByUsers
        val groups = if (operation == Operation.READ) visibleForGroups else updateableByGroups
        if (users.contains(user)) {
            return true
        }

        // A group flagged allUsersGroup in the list grants access to every user, without checking
        // the user's membership.
        if (groups.any(XdUserGroup::allUsersGroup eq true) || groups.intersect(user.groups).isNotEmpty()) {
            return true
        }

        return false
    }

    private fun isAccessibleProjectBased(user: XdUser, operation: Operation): Boolean {
        return if (operation == Operation.READ) {
            if (visibleForProjectBased) {
                // A single non-archived project is checked directly. Otherwise the user needs
                // READ_ISSUE in every linked project, found by removing the permitted projects and
                // testing that nothing is left. With no linked projects nothing is left, so this
                // branch grants READ.
                val hasPermissionInProject = if (projects.size() == 1 && !projects.first().archived) {
                    user.hasPermissionInProject(Permission.READ_ISSUE, projects.first())
                } else {
                    val permittedProjects = getSecurity().getProjectsUnordered(user.entity, Permission.READ_ISSUE, true).asQuery(XdProject)
                    projects.exclude(permittedProjects).isEmpty
                }

                if (hasPermissionInProject) {
                    return true
                }
            }
            false
        } else {
            // Non-READ access needs the project-based update flag and UPDATE_PROJECT as decided by
            // hasPermissionInAtLeasOneProject over the linked projects.
            updateableByProjectBased && hasPermissionInAtLeasOneProject(user, Permission.UPDATE_PROJECT, projects.asIterable())
        }
    }

    fun canChangeIssueSprint(issue: XdIssue, user: XdUser = getXdLoggedInUser()): Boolean {
        return sprintLogic.canChangeIssueSprint(issue, user)
    }

    fun assertCanChangeIssueSprint(issue: XdIssue) {
        if (!canChangeIssueSprint(issue)) {
            // The JAX-RS ForbiddenException maps to HTTP 403, with a localized message.
            throw ForbiddenException(Localization.noPermissionToUpdateSprint())
        }
    }

    /**
     * The provider is asked again on each access, so the board keeps no reference to the result.
     */
    val sprintLogic: SprintLogic
        get() = getSprintLogicProvider().getSprintLogic(this)

    val swimlaneSettingsLogic: SwimlaneSettingsLogic
        get() {
            // Missing or disabled settings both fall back to NoSwimlanesLogic, so callers never
            // get null.
            return swimlaneSettings.let{
                if (it == null || !it.enabled) {
                    NoSwimlanesLogic()
                } else {
                    it.settingsLogic
                }
            }
        }

    /**
     * The write is queued as a job, so it happens later and outside the caller's transaction. It
     * is skipped in read-only mode, runs inside its own transactional block, and also fills in
     * createdTime for boards that lack it.
     */
    fun updateLastVisitedTime() {
        getUserActionJobProcessor().queue(object : Job() {
            override fun execute() {
                if (isReadonly()) return
                transactional {
                    lastVisitedTime = DateTime.now()
                    if (createdTime == null) {
                        createdTime = DateTime.now()
                    }
                }
            }
        })
    }
}
