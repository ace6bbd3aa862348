/*
 * Exposes an agile board's persistent entity as a REST resource, with each setting backed by a
 * delegate onto the stored fields or by a wrapper over the same entity. Read and update checks
 * combine the entity's own accessibility with the rule that no user-action job may still be
 * running for the board. updateFrom merges a partial incoming Agile in a fixed order: favorite,
 * projects, a stop when archived projects are present, then the remaining settings.
 * createDraftSwimlane asks the swimlane logic for permission, picks a project and turns a new
 * draft issue into a swimlane.
 */
package jetbrains.youtrack.agile.settings

import com.fasterxml.jackson.annotation.JsonIgnore
import com.jetbrains.teamsys.dnq.database.EntityOperations
import javax.ws.rs.BadRequestException
import javax.ws.rs.ForbiddenException
import jetbrains.charisma.customfields.persistence.satisfyConditions
import jetbrains.charisma.customfields.rest.CustomField
import jetbrains.charisma.main.entityDelegate
import jetbrains.charisma.persistence.customfields.userActionJobContainer
import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistence.user.draft.DraftsProvider
import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.asIssue
import jetbrains.charisma.persistent.Project
import jetbrains.charisma.persistent.issueFolders.SavedQuery
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.charisma.persistent.security.UserGroup
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.applyCollection
import jetbrains.gap.resource.components.ResourceFactory
import jetbrains.gap.resource.components.impl.delegate.IterableValueResourceFactory
import jetbrains.gap.resource.components.impl.delegate.SingleValueResourceFactory
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.cachingReadOnlyDelegate
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.editableDelegate
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.agile.Localization
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.getStatus
import jetbrains.youtrack.agile.persistence.getPossibleColumnFields
import jetbrains.youtrack.agile.persistence.color.XdCardColorCoding
import jetbrains.youtrack.agile.persistence.color.XdFieldBasedColorCoding
import jetbrains.youtrack.agile.persistence.color.XdProjectBasedColorCoding
import jetbrains.youtrack.agile.persistence.parser.AgileQueryBuilder
import jetbrains.youtrack.agile.persistence.swimlane.SwimlaneSettingsLogic
import jetbrains.youtrack.agile.sprint.Sprint
import jetbrains.youtrack.agile.sprint.liveupdate.SprintSubscription
import jetbrains.youtrack.api.rest.RestPublic
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.RestInternal
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.child
import jetbrains.youtrack.gaprest.db.helpers.child_many
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.helpers.directed_many
import jetbrains.youtrack.gaprest.db.util.applyLink
import jetbrains.youtrack.gaprest.db.util.saveChild
import kotlinx.dnq.util.entityType
import kotlinx.dnq.util.getDBName
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty1

/**
 * Entity-backed board resource; settings objects such as column, sprint and sharing settings are
 * views over this same stored entity rather than separate records.
 */
@RestPublic
open class Agile : DatabaseEntity(), Secured {

    companion object {
        /**
         * Boolean properties that updateFrom copies unchanged, and only when the board has no
         * archived projects.
         */
        private val simpleProperties: List<KMutableProperty1<Agile, Boolean>> = listOf(Agile::orphansAtTheTop, Agile::hideOrphansSwimlane, Agile::flatBacklog, Agile::colorizeCustomFields, Agile::updateableByProjectBased)
        /**
         * Link properties that updateFrom copies with applyLink, under the same archived-projects
         * condition as simpleProperties.
         */
        private val simpleLinks: List<KMutableProperty1<Agile, out DatabaseEntity?>> = listOf(Agile::estimationField, Agile::owner, Agile::updateableBy)

        /**
         * Serves colorCoding as a ColorCodingSubResource bound to the parent board, its property
         * and the metadata.
         */
        open class ColorCodingResourceFactory : ResourceFactory<Agile, ColorCoding> {
            override fun getSubResourceForEntity(parent: Agile, property: KMutableProperty1<Agile, ColorCoding>, meta: MetaData): Any =
                    ColorCodingSubResource(parent, property, meta)
        }

        /**
         * Maps a stored color coding to its REST type: null gives null, project-based and
         * field-based codings are wrapped in their matching classes, and any other subtype throws
         * IllegalStateException.
         */
        fun wrapColorCoding(entity: XdCardColorCoding?): ColorCoding? {
            if (entity == null) {
                return null
            }
            if (entity is XdProjectBasedColorCoding) {
                return XodusDatabase.wrap(ProjectBasedColorCoding::class.java, entity.entity)
            } else if (entity is XdFieldBasedColorCoding) {
                return XodusDatabase.wrap(FieldBasedColorCoding::class.java, entity.entity)
            }
            throw IllegalStateException("No color coding for type ${entity::class.java}")
        }

        /**
         * Throws Forbidden unless the logged-in user holds SHARE_WATCH_FOLDER; the legacy
         * visibility updates call this before widening who can see the board.
         */
        fun assertVisibilityAllowed() {
            if (!loggedInUser.hasPermission(Permission.SHARE_WATCH_FOLDER)) {
                throw ForbiddenException(Localization.cantShareAgile())
            }
        }
    }

    override val xdEntity: XdAgile by entityDelegate()

    // Attributes
    var name by string()

    var orphansAtTheTop by boolean()

    var hideOrphansSwimlane by boolean()

    // Links
    var estimationField: CustomField? by directed(CustomField::class).by("timePrototype")

    /**
     * A wrapper over the board's own entity, so its updates write straight to the board's stored
     * fields.
     */
    open val columnSettings: ColumnSettings by editableDelegate {
        XodusDatabase.wrap(ColumnSettings::class.java, entity)
    }

    @RestInternal
    open val availableColumnFields: Iterable<CustomField> by readOnlyDelegate {
        xdEntity.getPossibleColumnFields().asSequence().map { XodusDatabase.wrap(CustomField::class.java, it.entity) }.asIterable()
    }.resource(IterableValueResourceFactory())

    var projects: Collection<Project> by directed_many(Project::class)

    /**
     * Card settings are owned by the board, so replacing or deleting them in updateFrom affects
     * only this board.
     */
    var cardSettings: CardSettings? by child(XdAgile::cardSettings)

    var sprints: Collection<Sprint> by child_many(Sprint::class, XdAgile::sprints).resource(SprintsResource)

    /**
     * Null when the sprint logic reports no current sprint.
     */
    open val currentSprint: Sprint? by readOnlyDelegate {
        xdEntity.sprintLogic.currentSprint?.let { XodusDatabase.wrap(Sprint::class.java, it.entity) }
    }.resource(SingleValueResourceFactory())

    @RestInternal
    var backlog: SavedQuery? by directed(SavedQuery::class)

    var flatBacklog by boolean()

    var favorite: Boolean by delegate { XdAgile::favorite }

    var swimlaneSettings: SwimlaneSettings? by nullableDelegate { XdAgile::swimlaneSettings }

    open val sprintsSettings: SprintsSettings by editableDelegate {
        XodusDatabase.wrap(SprintsSettings::class.java, entity)
    }

    var colorCoding: ColorCoding? by nullableDelegate<ColorCoding?> { XdAgile::colorCoding }.resource(ColorCodingResourceFactory())

    @RestInternal
    open val extensions: AgileExtensions by readOnlyDelegate(SingleValueResourceFactory()) { AgileExtensions(this) }

    /**
     * Stored in the entity under the "creator" field.
     */
    var owner: User? by directed(User::class).by("creator")

    /**
     * The board entity wrapped with the database names of its three visibleFor fields, so read
     * sharing and update sharing share one class and differ only in which fields they edit.
     */
    open val readSharingSettings: AgileSharingSettings by editableDelegate {
        XodusDatabase.wrap(AgileSharingSettings::class, entity,
                XdAgile::visibleForProjectBased.getDBName(XdAgile::class.entityType),
                XdAgile::visibleForGroups.getDBName(XdAgile::class.entityType),
                XdAgile::visibleForUsers.getDBName(XdAgile::class.entityType))
    }

    /**
     * Same wrapper as readSharingSettings, but bound to the three updateableBy fields.
     */
    open val updateSharingSettings: AgileSharingSettings by editableDelegate {
        XodusDatabase.wrap(AgileSharingSettings::class, entity,
                XdAgile::updateableByProjectBased.getDBName(XdAgile::class.entityType),
                XdAgile::updateableByGroups.getDBName(XdAgile::class.entityType),
                XdAgile::updateableByUsers.getDBName(XdAgile::class.entityType))
    }

    /**
     * @deprecated user sharingSettings
     */
    @Deprecated("user sharingSettings")
    open var visibleFor: UserGroup? by nullableDelegate(VisibleForDelegateFactory)

    /**
     * @deprecated user sharingSettings
     */
    @Deprecated("user sharingSettings")
    open var visibleForProjectBased by boolean()

    /**
     * @deprecated user sharingSettings
     */
    @Deprecated("user sharingSettings")
    open var updateableBy: UserGroup? by nullableDelegate(UpdateableByDelegateFactory)

    /**
     * @deprecated user sharingSettings
     */
    @Deprecated("user sharingSettings")
    open var updateableByProjectBased by boolean()

    @RestInternal
    open var colorizeCustomFields: Boolean by delegate { XdAgile::colorizeCustomFields }

    /**
     * Built from the entity's status and cached by the delegate rather than recomputed on every
     * read.
     */
    open val status: AgileStatus by cachingReadOnlyDelegate { AgileStatus(xdEntity.getStatus()) }.resource(SingleValueResourceFactory())

    /**
     * Read and update access come from the entity's own check for the given operation.
     */
    override fun canAccess() = xdEntity.isAccessible(Operation.READ)
    override fun canUpdate() = xdEntity.isAccessible(Operation.UPDATE)
    open fun isUpdatable() = canUpdate()

    /**
     * Looks up the live-update subscription for this board's entity through Sprint.
     */
    @JsonIgnore
    fun getCurrentSubscription(): SprintSubscription? =
            Sprint.getCurrentAgileSubscription(entity)

    /**
     * The job check runs after the base check, so a board with a running user-action job can't be
     * updated even by someone who may edit it.
     */
    override fun assertUpdateAccess() {
        super.assertUpdateAccess()
        assertNoUnfinishedJobs()
    }

    /**
     * The two sharing groups also require SHARE_WATCH_FOLDER.
     */
    override fun canUpdateProperty(property: KProperty1<*, *>): Boolean =
            when(property) {
                // Renaming needs only update access; the two sharing groups also need
                // SHARE_WATCH_FOLDER, and other properties fall back to the base rule.
                Agile::name -> this.canUpdate()
                Agile::visibleFor -> this.canUpdate() && loggedInUser.hasPermission(Permission.SHARE_WATCH_FOLDER)
                Agile::updateableBy -> this.canUpdate() && loggedInUser.hasPermission(Permission.SHARE_WATCH_FOLDER)
                else -> super.canUpdateProperty(property)
            }

    /**
     * Deletion is blocked in the same way as updates while a job for this board is unfinished.
     */
    override fun assertDeleteAccess() {
        super.assertDeleteAccess()

        assertNoUnfinishedJobs()
    }

    private fun assertNoUnfinishedJobs() {
        if (userActionJobContainer.hasNotFinishedJobForEntity(entity)) {
            throw ForbiddenException(Localization.cantUpdateWithJobs())
        }
    }

    /**
     * Fails with Forbidden before creating any draft if the swimlane logic forbids swimlane
     * issues, so a refused request leaves no draft behind.
     */
    fun createDraftSwimlane(availableProjectsGetter: () -> Iterable<XdProject>): Issue {
        val swimlaneSettingsLogic = this.xdEntity.swimlaneSettingsLogic

        if (!swimlaneSettingsLogic.canCreateSwimlaneIssue()) {
            throw ForbiddenException(Localization.cantCreateSwimlane())
        }

        val provider = DraftsProvider(xdLoggedInUser)
        val project = getDraftProject(provider, swimlaneSettingsLogic, availableProjectsGetter)
        // The draft belongs to the logged-in user and lives in the project chosen by
        // getDraftProject.
        val draft = provider.getNewDraft(project).asIssue

        // The draft becomes a swimlane first, and its conditions are satisfied afterwards so that
        // they take the swimlane's values into account.
        swimlaneSettingsLogic.makeSwimlane(draft.xdEntity)
        draft.xdEntity.satisfyConditions()
        return draft
    }

    /**
     * Narrows the caller's projects to those allowing swimlane issues and fails with BadRequest if
     * none remain. It then prefers the user's last issue project, then the user folder project,
     * then the first allowed one. For example, with allowed projects [P1, P2], last project P3 and
     * folder project P2, the result is P2.
     */
    private fun getDraftProject(provider: DraftsProvider,
                                swimlanesSettingsLogic: SwimlaneSettingsLogic,
                                availableProjectsGetter: () -> Iterable<XdProject>): XdProject {
        val draftProjects = availableProjectsGetter().filter { swimlanesSettingsLogic.canCreateSwimlaneIssueInProject(it) }

        if (draftProjects.isEmpty()) {
            throw BadRequestException(Localization.cantCreateInCell())
        }

        provider.lastCreatedIssueProject?.let { lastIssueProject ->
            if (draftProjects.contains(lastIssueProject)) {
                return lastIssueProject
            }
        }
        provider.userFolderProject?.let { userFolderProject ->
            if (draftProjects.contains(userFolderProject)) {
                return userFolderProject
            }
        }

        return draftProjects.first()
    }

    /**
     * Applies only the properties the incoming entity provides, so a partial payload leaves the
     * other settings unchanged.
     */
    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        // The incoming entity must be an Agile; a different type fails at this cast.
        that as Agile

        // A user without update access may still change favorite and nothing else; any such
        // request that doesn't provide favorite is refused.
        if (!canUpdate()) {
            if (that.provides(Agile::favorite)) {
                apply(that, Agile::favorite)
                return
            }
            throw ForbiddenException("You can't update agile [$name]")
        }

        apply(that, Agile::favorite)

        // If projects are not sent, checkProjects runs against the current projects.
        if (that.provides(Agile::projects)) {
            applyCollection(that, Agile::projects) { it.projects }
        } else {
            // Do not change projects if it is not provided in the entity
            checkProjects()
        }

        // Other properties are not updated while the board has archived projects
        if (this.hasArchivedProjects()) {
            // Once projects are applied, a board with archived projects keeps all its other
            // settings, including name and sharing.
            return
        }
        simpleProperties.forEach { apply(that, it) }
        simpleLinks.forEach { applyLink(that, it) }

        // Three cases: an incoming value with an id updates existing settings in place, an
        // explicit null deletes the stored settings, and anything else is saved as a new child. An
        // id sent while the board has no settings takes the save path.
        if (that.provides(Agile::cardSettings)) {
            val currentCardSettings = cardSettings
            if (that.cardSettings?.provides(CardSettings::id) == true && currentCardSettings != null) {
                currentCardSettings.updateFrom(that.cardSettings!!)
            } else if (that.cardSettings == null) {
                cardSettings?.xdEntity?.delete()
            } else {
                that.cardSettings!!.saveChild(this, Agile::cardSettings)
            }
        }

        // The backlog is applied before the name, so a rename rewrites the filter of the backlog
        // query that was just set.
        apply(that, Agile::backlog) { that.backlog }
        // Renaming the board rewrites its filter in the backlog query
        apply(that, Agile::name) {
            // If the backlog query contains the has-board fragment built from the old name, that
            // fragment is replaced with one built from the new name, and the rest of the query is
            // kept. A query without that exact fragment stays as it is.
            if (this@Agile.name != it.name && (this@Agile.backlog?.query != null)) {
                val oldQuery = this@Agile.backlog!!.query!!
                val oldBoardFiltering = AgileQueryBuilder().appendHasBoard(this@Agile.name!!, false).toQuery()
                if (oldQuery.contains(oldBoardFiltering)) {
                    val newBoardFiltering = AgileQueryBuilder().appendHasBoard(it.name!!, false).toQuery()
                    this@Agile.backlog!!.query = oldQuery.replace(oldBoardFiltering, newBoardFiltering)
                }
            }
            it.name
        }

        if (that.provides(Agile::colorCoding)) {
            // An existing coding is updated in place only when both sides are non-null and share a
            // type. A type change or null on either side replaces the whole child, and an incoming
            // null clears it.
            if (colorCoding?.`$type` == that.colorCoding?.`$type` && colorCoding != null && that.colorCoding != null) {
                colorCoding!!.updateFrom(that.colorCoding!!)
            } else {
                colorCoding = that.colorCoding?.saveChild(this, Agile::colorCoding)
            }
        }

        // Each sharing wrapper updates only the fields it is bound to.
        if (that.provides(Agile::updateSharingSettings)) {
            updateSharingSettings.updateFrom(that.updateSharingSettings)
        }
        if (that.provides(Agile::readSharingSettings)) {
            readSharingSettings.updateFrom(that.readSharingSettings)
        }

        // The legacy visibility fields are applied after the new sharing settings, so they can
        // overwrite the same stored visibleFor values.
        updateFromOldVisibility(that)

        if (that.provides(Agile::swimlaneSettings)) {
            val newSettings = that.swimlaneSettings
            val currentSettings = swimlaneSettings
            when {
                // An explicit null removes the swimlane settings.
                newSettings == null -> swimlaneSettings = null
                // An incoming id must match the current settings' id; a mismatch, or no current
                // settings, is a BadRequest.
                newSettings.provides(SwimlaneSettings::id) -> {
                    if (newSettings.id != currentSettings?.id) {
                        throw BadRequestException(Localization.cantUpdateFromEntity())
                    }
                    currentSettings.updateFrom(newSettings)
                }
                else -> {
                    // New settings without an id replace the old ones: the new child is saved
                    // first, then the previous entity is removed.
                    swimlaneSettings = newSettings.saveChild(this, Agile::swimlaneSettings)
                    if (currentSettings != null) {
                        EntityOperations.remove(currentSettings.entity)
                    }
                }
            }
        }

        if (that.provides(Agile::columnSettings)) {
            columnSettings.updateFrom(that.columnSettings)
        }

        if (that.provides(Agile::sprintsSettings)) {
            sprintsSettings.updateFrom(that.sprintsSettings)
        }
    }

    /**
     * Only widening visibility is checked: turning project-based visibility on, or setting a group
     * different from the current one. Turning it off or clearing the group needs no extra
     * permission.
     */
    private fun updateFromOldVisibility(that: Agile) {
        if (that.provides(Agile::visibleForProjectBased)) {
            if (that.visibleForProjectBased != this.visibleForProjectBased &&
                    that.visibleForProjectBased) {

                assertVisibilityAllowed()
            }
            apply(that, Agile::visibleForProjectBased)
        }
        if (that.provides(Agile::visibleFor)) {
            val oldGroup = this.visibleFor
            val newGroup = that.visibleFor
            // Groups are compared by id, so sending the already-set group again causes no
            // permission check.
            if (newGroup != null && (oldGroup == null || oldGroup.id != newGroup.id)) {
                assertVisibilityAllowed()
            }
            apply(that, Agile::visibleFor) { it.visibleFor }
        }
    }
}
