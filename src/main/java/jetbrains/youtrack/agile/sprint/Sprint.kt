/*
 * Exposes an agile board's sprint over REST, backed by an XdSprint entity, with read and update
 * rights taken from the owning board. When the board has a sprint sync field, renaming, re-dating,
 * archiving or removing the sprint also changes the matching custom field values in the board's
 * projects. Those values are checked against the board owner's UPDATE access first. Removal
 * deletes the sprint, flushes, and then queues a job that removes the collected bundle elements.
 * The companion finds the caller's live-update subscription using the ticket id sent as a request
 * parameter.
 */
package jetbrains.youtrack.agile.sprint

import jetbrains.charisma.customfields.complex.common.BundleElement
import jetbrains.charisma.customfields.complex.common.getFields
import jetbrains.charisma.customfields.complex.version.multiVersionFieldType
import jetbrains.charisma.customfields.complex.version.singleVersionFieldType
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import jetbrains.charisma.customfields.persistence.fields.XdProjectVersion
import jetbrains.charisma.customfields.rest.ProjectCustomField
import jetbrains.charisma.main.entityDelegate
import jetbrains.charisma.main.isNotEmpty
import jetbrains.charisma.main.long_nullable
import jetbrains.charisma.persistence.customfields.userActionJobContainer
import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.reportedIssuesChildFilter
import jetbrains.exodus.database.TransientEntity
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.components.impl.delegate.SingleValueResourceFactory
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.gap.resource.metadata.parent_many
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.gap.resource.metadata.string
import jetbrains.gap.resource.metadata.boolean
import jetbrains.youtrack.agile.Localization
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.persistence.getAllFieldBundles
import jetbrains.youtrack.agile.persistence.startDate
import jetbrains.youtrack.agile.settings.Agile
import jetbrains.youtrack.agile.settings.checkProjects
import jetbrains.youtrack.agile.settings.sprintListenerContainer
import jetbrains.youtrack.agile.sprint.liveupdate.SprintSubscription
import jetbrains.youtrack.agile.rest.sprintIssuesService
import jetbrains.youtrack.api.reports.agileReportsRestPlugin
import jetbrains.youtrack.api.reports.agile.ReportEntity
import jetbrains.youtrack.api.reports.agile.SprintEntity
import jetbrains.youtrack.api.rest.RestPublic
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.gaprest.RestInternal
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.bidir_collection
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException
import jetbrains.youtrack.gaprest.exception.LocalizedForbiddenException
import jetbrains.youtrack.gaprest.filters.getGapRequest

import kotlin.reflect.KProperty1

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.size

import mu.KLogging

@RestPublic
open class Sprint : DatabaseEntity(), Secured, SprintEntity {
    companion object : KLogging() {
        /**
         * Returns the first subscription whose output id equals the ticket id, or null when none
         * matches.
         */
        fun findSubscription(subscriptions: Collection<SprintSubscription>, ticketId: String?): SprintSubscription? {
            return subscriptions.firstOrNull { it.output.id == ticketId }
        }

        /**
         * Returns null when the request carries no ticket parameter; otherwise it searches only
         * the logged-in user's subscriptions for this board.
         */
        fun getCurrentAgileSubscription(agile: TransientEntity): SprintSubscription? {
            getTicketId()?.let {
                return findSubscription(
                        sprintListenerContainer.getAgileSubscriptions(agile, loggedInUser),
                        it
                )
            }
            return null
        }

        private fun getTicketId(): String? {
            // Requires an active request, because the non-null assertion throws when there is
            // none.
            return getGapRequest()!!.getParameter(TICKET_ID_PARAMETER_NAME)
        }
    }

    override val xdEntity: XdSprint by entityDelegate()

    var agile: Agile? by parent_many(Agile::sprints)

    var name: String? by string().by("versionName")

    var goal: String? by string()

    var start: Long? by long_nullable()

    var finish: Long? by long_nullable()

    var archived: Boolean by boolean()

    @RestInternal
    open val board: Board by readOnlyDelegate {
        val errors = agile?.status?.errors
        if (errors != null && errors.isNotEmpty()) {
            throw LocalizedBadRequestException(Localization.agileBoardIsInvalidKey)
        }
        Board(this, query())
    }.resource(SingleValueResourceFactory())

    var isDefault: Boolean by delegate { false }

    var issues: MutableCollection<Issue> by bidir_collection(Issue::class, "_sprints", ::sprintIssues)
        .by("_issues")
        .filter(reportedIssuesChildFilter())
        .resource(SprintIssuesResourceFactory)

    /**
     * Computed on every read by counting the unresolved issues returned by the issues service.
     */
    override val unresolvedIssuesCount: Int by readOnlyDelegate { sprintIssuesService.unresolvedIssuesOf(this).size() }

    override var previousSprint: Sprint by nullableDelegate<Sprint>()

    @RestInternal
    open var moveIssuesSilently: Boolean by nullableDelegate<Boolean>()

    @RestInternal
    open val eventSourceTicket: String
        get() = createEventSourceTicket()

    @RestInternal
    override val report: ReportEntity? by readOnlyDelegate { agileReportsRestPlugin.reportOf(this) }
        .resource(SprintBasedReportResourceFactory)

    override fun canUpdate(): Boolean {
        // Update rights are those the board grants for UPDATE, so sprint edits follow board
        // permissions.
        return xdEntity.agile.isAccessible(Operation.UPDATE)
    }

    override fun canUpdateProperty(property: KProperty1<*, *>): Boolean {
        // Changing isDefault needs only read access to the board; every other property needs
        // update access.
        if (property == Sprint::isDefault) {
            return canAccess()
        }
        return canUpdate()
    }

    override fun canAccess(): Boolean {
        return xdEntity.agile.isAccessible(Operation.READ)
    }

    override fun updateFrom(that: Entity) {
        // Project checks run before any field is applied. The name is handled before the dates, so
        // the date updates look up field usages under the new name.
        super.updateFrom(that)
        agile!!.run { checkProjects() }
        that as Sprint
        // Renaming only when the name actually differs avoids the permission checks and usage
        // rewrites in updateSprintName.
        if (that provides Sprint::name && that.name != name) {
            updateSprintName(that.name!!)
        }
        if (that provides Sprint::start) {
            updateSprintStartDate(that.start)
        }
        if (that provides Sprint::finish) {
            updateSprintFinishDate(that.finish)
        }
        this.apply(that, Sprint::goal)

        if (that provides Sprint::archived) {
            updateSprintArchivedState(that.archived)
        }
        this.apply(that, Sprint::isDefault)
        if (that provides Sprint::board) {
            board.updateFrom(that.board)
        }
    }

    fun removeSprint() {
        val agile = agile!!
        // Without a sync field the sprint is simply deleted, and no field values are touched.
        val sprintSyncField = agile.sprintsSettings.sprintSyncField ?: return delete()
        // Removal is refused while any project field uses this name as its empty-value text.
        if (getProjectFieldsWithNullValueForName(name!!).any()) {
            throw LocalizedBadRequestException("Sprint.cant_remove_sprint_null_value", name!!)
        }
        // Usages are collected before delete() so they can still be found by name afterwards. One
        // usage the owner cannot update aborts the whole removal.
        val usagesToRemove = mutableListOf<jetbrains.exodus.entitystore.Entity>()
        getFieldsForName(name!!).asIterable().forEach {
            if (!it.isAccessible(Operation.UPDATE, agileOwner)) {
                throw LocalizedForbiddenException("Sprint.cant_remove_sprint_no_permissions", name!!)
            }
            usagesToRemove.add(it.entity)
        }
        delete()
        // The deletion is flushed before the job is queued. The job then removes each collected
        // bundle element on behalf of the logged-in user.
        flush()
        userActionJobContainer.getOrCreateSilentTransactionalJobOnBehalfOf(
                loggedInUser,
                Runnable { usagesToRemove.forEach { BundleElement.wrap(it).doRemoveBundleElement() } },
                "remove field",
                *usagesToRemove.toTypedArray()
        )
    }

    private fun updateSprintArchivedState(archived: Boolean) {
        // Without a sync field only the sprint's own flag changes.
        val sprintSyncField = this.xdEntity.agile.sprintSyncField
        if (sprintSyncField == null) {
            this.archived = archived
            return
        }
        val editableFields = getFieldsForName(name!!).asIterable().filter { it.isAccessible(Operation.UPDATE, agileOwner) }
        // Archives or unarchives every field usage the board owner may edit.
        editableFields.forEach { it.archived = archived }
        // Blocks unarchiving when nothing stays editable. For example, if the sprint is archived
        // and the request asks for false, and there are no editable usages, no project field with
        // this name as empty text and no editable bundles, the call throws.
        if (this.archived
                && !archived
                && editableFields.none()
                && !getProjectFieldsWithNullValueForName(name!!).any()
                && getEditableBundles(sprintSyncField).isEmpty()) {
            throw LocalizedForbiddenException("Sprint.can_unarchive_sprint", name!!)
        }
        this.archived = archived
    }

    private fun updateSprintFinishDate(date: Long?) {
        val sprintSyncField = this.xdEntity.agile.sprintSyncField
        // With a sync field, the finish date becomes the release date of editable version usages.
        // The sprint's own finish is set in every case.
        if (sprintSyncField != null) {
            updateVersions(sprintSyncField) { it.releaseDate = date }
        }
        this.finish = date
    }

    private fun updateSprintStartDate(date: Long?) {
        val sprintSyncField = this.xdEntity.agile.sprintSyncField
        // With a sync field, editable version usages get the same start date. The sprint's own
        // start is stored in every case.
        if (sprintSyncField != null) {
            updateVersions(sprintSyncField) { it.startDate = date }
        }
        this.start = date
    }

    private fun updateVersions(sprintSyncField: XdCustomFieldPrototype, updateVersion: (XdProjectVersion) -> Unit): Iterable<XdField> {
        val type = sprintSyncField.type
        val usages = getFieldsForName(name!!).asIterable()
        // Only version-typed sync fields are changed, and only their editable XdProjectVersion
        // usages. The full usage list is returned either way.
        if (type == multiVersionFieldType || type == singleVersionFieldType) {
            usages.filter { it.isAccessible(Operation.UPDATE, agileOwner) }.forEach {
                if (it is XdProjectVersion) {
                    updateVersion(it)
                }
            }
        }
        return usages
    }

    fun getEditableBundles(sprintSyncField: XdCustomFieldPrototype): List<XdFieldBundle<*>> {
        // Lists the board's bundles for the field that the board owner may update, keeping only
        // XdFieldBundle instances.
        return this.xdEntity.agile.getAllFieldBundles(sprintSyncField)
                .filter { it.isAccessible(Operation.UPDATE, this.xdEntity.agile.owner) }
                .filterIsInstance<XdFieldBundle<*>>()
    }

    private fun updateSprintName(name: String) {
        // A sprint that is not yet stored has no field usages, so only its name is set.
        if (!this.entity.isNew) {
            // The old name is captured before the assignment because both lookups below need it.
            val oldName = this.name!!
            this.name = name
            val usages = getFieldsForName(oldName).asIterable()
            val projectFields = getProjectFieldsWithNullValueForName(oldName)

            // usages are renamed only when the agile owner may edit every one of them
            if (usages.any { !it.isAccessible(Operation.UPDATE, agileOwner) } || projectFields.any { !it.canUpdate(XodusDatabase.wrap(User::class.java, agileOwner.entity)) }) {
                // The error message depends on whether an editable bundle exists, and so whether a
                // new value could be created there.
                val sprintSyncField = this.xdEntity.agile.sprintSyncField!!
                val editableBundles = getEditableBundles(sprintSyncField)
                if (editableBundles.isEmpty()) {
                    throw LocalizedForbiddenException("Sprint.can_rename_sprint", oldName)
                } else {
                    throw LocalizedForbiddenException("Sprint.can_rename_sprint_try_new", oldName)
                }
            }
            // Every usage and project field passed the owner checks, so all of them are renamed
            // together.
            usages.forEach {
                it.name = name
            }
            projectFields.forEach {
                it.emptyFieldText = name
            }
        } else {
            this.name = name
        }
    }

    /**
     * Throws if the sprint has no board or the board has no owner.
     */
    private val agileOwner: XdUser get() = this.agile!!.owner!!.xdEntity

    fun getFieldsForName(name: String): XdQuery<XdField> {
        val agile = this.xdEntity.agile
        // Returns an empty query when the board has no sync field; otherwise it returns field
        // values with this name in the board's projects.
        return agile.sprintSyncField?.let {
            it.getFields(agile.projects, name)
        } ?: XdField.emptyQuery()
    }

    fun getProjectFieldsWithNullValueForName(name: String): Iterable<ProjectCustomField> {
        val agile = this.agile!!
        // Returns project custom fields of the sync field whose empty-field text equals the name,
        // limited to the board's projects. Returns an empty list without a sync field.
        return agile.sprintsSettings.sprintSyncField?.let { sprintSyncField ->
            sprintSyncField.instances
                    .filter { it.emptyFieldText == name && agile.projects.contains(it.project) }
        } ?: emptyList<ProjectCustomField>()
    }

    private fun createEventSourceTicket(): String {
        // The ticket is tied to this entity, the logged-in user and the request's board query
        // parameter. That parameter is null when there is no request.
        return sprintListenerContainer.createEventSourceTicket(
                entity,
                loggedInUser,
                getGapRequest()?.getParameter(Board.QUERY_PARAM_NAME)
        )
    }

}

/**
 * Request parameter read by getTicketId to pick a subscription.
 */
private const val TICKET_ID_PARAMETER_NAME = "eventSourceTicketId"
