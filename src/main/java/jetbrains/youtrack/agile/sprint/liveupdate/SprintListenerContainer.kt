/*
 * Routes live-update payloads about issues, sprints and backlogs to the per-sprint listeners that
 * stream board events to subscribed clients. Two persistent tree maps hold the listeners: one
 * keyed by sprint and one keyed by agile, where each agile maps to the listeners of its sprints.
 * Readers take lock-free snapshots with beginRead, and writers change the maps only under a single
 * lock with beginWrite and endWrite. A listener is created lazily when a client's event-source
 * ticket registers a subscription, and close drops every listener bound to a given entity store.
 */
package jetbrains.youtrack.agile.sprint.liveupdate

import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import java.util.ArrayList
import java.util.HashSet
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import jetbrains.charisma.context.ContextData
import jetbrains.charisma.main.isNotEmpty
import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.asIssue
import jetbrains.charisma.persistent.sortOrder.ReorderData
import jetbrains.exodus.core.dataStructures.persistent.Persistent23TreeMap
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.xodus.lang.get
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.persistence.getColumnFieldValue
import jetbrains.youtrack.agile.persistence.shouldSkipAsCardSubtaskForParent
import jetbrains.youtrack.agile.persistence.sprints
import jetbrains.youtrack.agile.settings.Agile
import jetbrains.youtrack.agile.sprint.Board
import jetbrains.youtrack.agile.sprint.CellEvent
import jetbrains.youtrack.agile.sprint.ReEstimateDTO
import jetbrains.youtrack.agile.sprint.ReEstimateEvent
import jetbrains.youtrack.agile.sprint.RemovalEvent
import jetbrains.youtrack.agile.sprint.RemoveFromAgileDTO
import jetbrains.youtrack.agile.sprint.RemoveFromSprintDTO
import jetbrains.youtrack.agile.sprint.ReorderEvent
import jetbrains.youtrack.agile.sprint.ReorderEventType
import jetbrains.youtrack.agile.sprint.ReorderPair
import jetbrains.youtrack.agile.sprint.Sprint
import jetbrains.youtrack.agile.sprint.SprintIssueEventType
import jetbrains.youtrack.agile.sprint.SubtasksEvent
import jetbrains.youtrack.agile.sprint.SwimlaneEvent
import jetbrains.youtrack.agile.sprint.logic.QuerySprintLogic
import jetbrains.youtrack.context.Context
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.event.issue.MessageEvent
import jetbrains.youtrack.event.liveupdate.EntityWrapper
import jetbrains.youtrack.event.liveupdate.get
import jetbrains.youtrack.event.liveupdate.wrapped
import jetbrains.youtrack.event.liveupdate.assertStores
import jetbrains.youtrack.event.liveupdate.issue
import jetbrains.youtrack.event.liveupdate.toTransientEntity
import jetbrains.youtrack.event.liveupdate.Subscription
import jetbrains.youtrack.event.persistent.ContextDataDTO
import jetbrains.youtrack.event.persistent.DirectDTO
import jetbrains.youtrack.event.persistent.EventConsumerListener
import jetbrains.youtrack.event.persistent.ITypedEvent
import jetbrains.youtrack.event.persistent.InMemoryEvent
import jetbrains.youtrack.event.persistent.MessageDTO
import jetbrains.youtrack.event.persistent.PingHandler
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.contains
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.gaprest.db.helpers.kt
import jetbrains.youtrack.eventSource.eventSourceBus
import jetbrains.youtrack.eventSource.liveUpdateLog
import jetbrains.charisma.parser.parseResultUtil
import jetbrains.charisma.parser.requestBuilderFactory
import jetbrains.charisma.persistent.parser
import jetbrains.charisma.persistent.permissions
import jetbrains.charisma.persistence.security.excludeDraftsAndDeleted
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.and
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.intersect
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query
import mu.KLogging
import org.glassfish.jersey.media.sse.OutboundEvent
import org.springframework.stereotype.Component

@Component
class SprintListenerContainer : EventConsumerListener {

    override fun onEvent(event: InMemoryEvent) {
        super.onEvent(event)
    }

    /**
     * getOrCreateListener puts each listener in both maps, so the merged list would hold it twice;
     * distinct leaves one entry per listener.
     */
    override fun getPingHandlers(): Collection<PingHandler> {
        val sprintsSnapshot = sprintToListener.beginRead()
        return (sprintsSnapshot.map { it.value } + agileToListeners.beginRead().flatMap { it.value }).distinct()
    }

    override fun createChunk(subscription: Subscription, event: ITypedEvent) = super.createChunk(subscription, event)

    /**
     * Keys are the sprints' wrapped entities, and lookups in this file pass a TransientEntity
     * through the imported get extension.
     */
    val sprintToListener = Persistent23TreeMap<EntityWrapper, SprintEventListener>()
    /**
     * Each value list is replaced by a new list when a listener is added, never changed in place,
     * so a snapshot taken earlier still sees the old list.
     */
    private val agileToListeners = Persistent23TreeMap<EntityWrapper, List<SprintEventListener>>()
    /**
     * Guards every writer of both maps; it is reentrant, so the nested withLock in
     * getOrCreateListener is taken again by the same thread without blocking.
     */
    private val lock = ReentrantLock()

    /**
     * One snapshot serves the whole payload, so a listener registered while the payload is being
     * handled receives nothing for it.
     */
    override fun processPayload(payload: Any?) {
        val sprintsSnapshot = sprintToListener.beginRead()
        when (payload) {
            is DirectDTO -> {
                val issue = issue(payload)
                val xdIssue = issue.toXd() as XdIssue
                // Finds both the sprints the issue was added to directly and the sprints of
                // query-based agiles whose rules it matches; each sprint with no listener, meaning
                // no subscriber, is skipped.
                getAllIssueSprints(xdIssue, xdIssue.project, true).forEach {
                    val listener = sprintsSnapshot[it.entity as TransientEntity] ?: return@forEach
                    // A subtasks-only change sends just a subtasks event, without recomputing the
                    // issue's cell or swimlane.
                    if (payload.subtasksOnly) {
                        handleIssueSubtasks(issue, listener)
                    } else {
                        handleIssue(
                                issue,
                                XodusDatabase.wrap(Sprint::class.java, it.entity),
                                listener,
                                payload.oldProject,
                                payload.oldGroups,
                                payload.oldUsers
                        )
                    }
                }
            }
            is RemoveFromSprintDTO -> {
                // This removal names one sprint, so only that sprint's listener is told.
                val target = toTransientEntity(payload.target, transientEntityStore)
                val listener = sprintsSnapshot[target] ?: return
                handleIssueRemove(issue(payload), payload.matchesBacklog, listener)
            }
            is RemoveFromAgileDTO -> {
                // Removal from a whole agile goes to every sprint listener registered under that
                // agile.
                val agileSnapshot = agileToListeners.beginRead()
                val target = toTransientEntity(payload.target, transientEntityStore)
                agileSnapshot[target]?.forEach {
                    handleIssueRemove(issue(payload), payload.matchesBacklog, it)
                }
            }
            is ReEstimateDTO -> {
                val issue = issue(payload)
                val xdIssue = issue.toXd() as XdIssue
                getAllIssueSprints(xdIssue, xdIssue.project, true).forEach {
                    val listener = sprintsSnapshot[it.entity as TransientEntity] ?: return@forEach
                    // Only sprints whose agile is listed in the payload get the re-estimate event.
                    if (payload.agiles.contains(it.agile.entityId)) {
                        handleIssueReEstimate(issue, payload.old, payload.new, listener)
                    }
                }
            }
            is MessageDTO -> {
                val issue = issue(payload)
                val author = toTransientEntity(payload.author, transientEntityStore)
                val xdIssue = issue.toXd() as XdIssue
                getAllIssueSprints(xdIssue, xdIssue.project, true).forEach {
                    val listener = sprintsSnapshot[it.entity as TransientEntity]
                    if (listener != null) {
                        handleMessage(issue, author, payload.messages, listener)
                    }
                }
            }
            is ContextDataDTO -> {
                val target = toTransientEntity(payload.target, transientEntityStore)
                // The reorder target may be a sprint, whose own listener then receives a sprint
                // reorder.
                sprintsSnapshot[target]?.let { listener ->
                    handleReorder(ReorderEventType.SPRINT, payload.data, listener)
                }
                // A saved query can serve as an agile's backlog, so every sprint listener of each
                // agile using it as backlog receives a backlog reorder.
                if (target.type == "SavedQuery") {
                    val agileSnapshot = agileToListeners.beginRead()
                    val value = target.toXd<XdEntity>()
                    XdAgile.query(XdAgile::backlog eq value).entityIterable.forEach {
                        val list = agileSnapshot[it as TransientEntity] ?: return@forEach

                        list.forEach {
                            handleReorder(ReorderEventType.BACKLOG, payload.data, it)
                        }

                    }
                }

            }
        }
    }

    /**
     * Reads each listener's per-user subscription map from its own snapshot; a user with no
     * subscription there adds nothing, and an agile without listeners yields an empty list.
     */
    fun getAgileSubscriptions(agile: TransientEntity, user: TransientEntity): Collection<SprintSubscription> {
        val snapshot = agileToListeners.beginRead()
        val listeners = snapshot[agile] ?: return emptyList()
        return listeners.map { it.map.beginRead()[user] ?: emptyList() }.flatten()
    }

    /**
     * Builds the issue set and sort order for a new subscription, then returns a ticket whose
     * callback registers the subscription on the sprint's listener.
     */
    fun createEventSourceTicket(sprint: TransientEntity, user: TransientEntity, query: String?): String {
        val xdSprint = sprint.toXd() as XdSprint
        val xdAgile = xdSprint.agile
        val agile = xdAgile.entity as TransientEntity
        val logic = xdAgile.sprintLogic
        // The agile's own sort properties are the default; a query that names its own sort
        // replaces them.
        var sorting = logic.getSortProperties()
        var issuesSearch: XdQuery<XdIssue>? = query?.let {
            val context = Context()
            // The query is parsed against the agile's projects.
            val parseResult = parser.parse(xdAgile.projects.asIterable(), it, context)
            val sortProperties = parseResultUtil.getSortProperties(parseResult, null, false)
            if (sortProperties.isNotEmpty()) {
                sorting = sortProperties
            }
            val builder = requestBuilderFactory.newRequestBuilder(parseResult, context)
            builder.issues()
        }

        // A non-explicit sprint is limited to its implicit issues, and an explicit sprint to its
        // explicit issues only when there is a sort order. An explicit sprint with no sort order
        // gets null, which adds no limit. Drafts and deleted issues are then removed.
        val sortedIssues = (if (!logic.isExplicit) logic.getImplicitIssues(xdSprint) else if (sorting.isNotEmpty()) logic.getExplicitIssues(xdSprint) else null)
                ?.let { permissions.excludeDraftsAndDeleted(it.entityIterable).asQuery(XdIssue) }

        if (sortedIssues != null) {
            // With both a search and a sprint issue set, the subscription sees their intersection;
            // otherwise it sees whichever one exists.
            issuesSearch = issuesSearch?.let { it.intersect(sortedIssues) } ?: sortedIssues
        }

        if (sorting.isNotEmpty()) {
            // Sorting with no search at all starts from an empty issue query.
            issuesSearch = parseResultUtil.sort(issuesSearch ?: XdIssue.emptyQuery(), sorting, Context())
        }

        // The listener is looked up or created only inside the ticket callback, with the output
        // that callback receives. A null search reaches issueMatchesSearch as null, so every issue
        // then counts as a match.
        return eventSourceBus.createTicket { output, _ ->
            val listener = getOrCreateListener(sprint, agile)
            listener.addSubscription(user, SprintSubscriptionImpl(output, xdSprint, issuesSearch?.entityIterable, sorting.isNotEmpty()))
        }
    }

    /**
     * Checks the lock-free snapshot first and rechecks on the write view under the lock, so two
     * racing callers end up with the same listener.
     */
    fun getOrCreateListener(sprint: TransientEntity, agile: TransientEntity): SprintEventListener {
        val sprintsSnapshot = sprintToListener.beginRead()
        val snapshotResult = sprintsSnapshot[sprint]
        if (snapshotResult != null) {
            return snapshotResult
        }
        return lock.withLock {
            val sprintsWrite = sprintToListener.beginWrite()
            var writeResult = sprintsWrite[sprint]
            if (writeResult == null) {
                writeResult = SprintEventListener(this, sprint, agile)
                // A new listener is stored under the sprint and appended to its agile's list. The
                // agile map is published at the inner endWrite before the sprint map is published
                // below.
                sprintsWrite.put(sprint.wrapped, writeResult)
                lock.withLock {
                    with(agileToListeners.beginWrite()) {
                        val listWithAgile = get(agile)
                        val newValue = listWithAgile?.let { it + writeResult } ?: listOf(writeResult)
                        put(agile.wrapped, newValue)
                        endWrite()
                    }
                }
            } else {
                // An existing listener is checked against the requested sprint with assertStores.
                assertStores(writeResult.sprint, sprint)
            }
            // Publishes the sprint map; if an exception is thrown before this line, these changes
            // are never published.
            sprintsWrite.endWrite()
            return writeResult
        }
    }

    /**
     * The third callback argument is ignored here; removal goes to every subscription the listener
     * chooses, marked with whether the issue still matches the backlog.
     */
    private fun handleIssueRemove(issue: Entity, matchesBacklog: Boolean, listener: SprintEventListener) {
        val value = issue.asIssue
        listener.writeForIssue(value) { issues, subscription, _ ->
            createRemoveChunk(issues, subscription, matchesBacklog, value)
        }
    }

    private fun handleIssueReEstimate(issue: Entity, old: Any?, new: Any?, listener: SprintEventListener) {
        val value = issue.asIssue
        listener.writeForIssue(value) { issues, subscription, _ ->
            createChunk(subscription, ReEstimateEvent(value, old, new, SprintIssueEventType.REESTIMATE, issueMatchesSearch(issues, value)))
        }
    }

    /**
     * Only ReorderData items become pairs; a null leading id stays null in the pair, and the moved
     * id is wrapped against the transient store.
     */
    private fun handleReorder(type: ReorderEventType, data: List<ContextData>, listener: SprintEventListener) {
        val reordered = ArrayList<ReorderPair>(data.size)
        data.forEach {
            if (it is ReorderData) {
                reordered.add(ReorderPair(
                        it.leading?.let { valueId -> valueId.wrap(transientEntityStore) },
                        it.moved.wrap(transientEntityStore)
                ))
            }
        }

        listener.writeReorder(reordered) { subscription ->
            createChunk(subscription, ReorderEvent(type.evt, reordered))
        }
    }

    /**
     * Returns whatever writeIssueMsg returns; processPayload ignores the value.
     */
    private fun handleMessage(issue: Entity, user: TransientEntity, messages: List<String>, listener: SprintEventListener): List<SprintSubscription>? {
        val value = issue.asIssue
        return listener.writeIssueMsg(value, user) { subscription, matchesSearch ->
            createChunk(subscription, MessageEvent(value, messages, search = matchesSearch))
        }
    }

    private fun handleIssueSubtasks(issue: Entity, listener: SprintEventListener) {
        val value = issue.asIssue
        listener.writeForIssue(value) { issues, subscription, _ ->
            createChunk(subscription, SubtasksEvent(issue.asIssue, SprintIssueEventType.SUBTASKS, issueMatchesSearch(issues, value)))
        }
    }

    /**
     * Chooses the event for a changed issue: removal if deleted, a swimlane event if the issue is
     * a swimlane, otherwise a cell move or a removal when no column matches. The old project,
     * groups and users go to the listener, whose hide flag turns the event into a hide for that
     * subscription.
     */
    private fun handleIssue(issue: Entity, sprint: Sprint, listener: SprintEventListener,
                            oldProject: EntityId?, oldGroups: Iterable<EntityId>?, oldUsers: Iterable<EntityId>?) {
        val value = issue.asIssue
        val isDeleted = issue["deleted"] == true
        // A deleted issue is removed for all subscribers of this listener before any agile lookup,
        // with matchesBacklog false.
        if (isDeleted) {
            listener.writeForIssue(value) { issues, subscription, _ ->
                createRemoveChunk(issues, subscription, false, value)
            }
            return
        }

        val xdSprint = sprint.xdEntity
        val xdAgile = xdSprint.agile
        val xdIssue = value.xdEntity

        val agileEntity = AssociationSemantics.getToOne(sprint.entity, "agile")
        // No agile means no event; an agile whose status is not valid sends nothing either.
        val agile = agileEntity.kt(Agile::class.java) ?: return

        if (!agile.status.valid) {
            return
        }

        val swimlaneSettingsLogic = xdAgile.swimlaneSettingsLogic

        if (swimlaneSettingsLogic.isSwimlane(xdIssue)) {
            val ids = getLeadingIds(value, agile, sprint)

            listener.writeForIssue(value, oldProject, oldGroups, oldUsers) { issues, subscription, hide ->
                if (hide) {
                    createHideChunk(subscription, value)
                } else {
                    createChunk(subscription, SwimlaneEvent(swimlaneSettingsLogic.asSwimlane(xdIssue, xdSprint, issues), ids, SprintIssueEventType.SWIMLANE, issueMatchesSearch(issues, value)))
                }
            }
        } else {
            val columnFieldValue = xdAgile.getColumnFieldValue(xdIssue)
            // Matches the column case-insensitively. For example, field value "Open" matches a
            // column whose values are "open" and "reopened". It is computed once and shared by
            // every subscription's callback.
            val column = columnFieldValue?.name?.toLowerCase()?.let { fieldValueName ->
                Board.getColumns(xdSprint).find { column ->
                    column.agileColumn?.fieldValues?.map { fieldValue ->
                        fieldValue.name?.toLowerCase()
                    }?.contains(fieldValueName) == true
                }
            }
            listener.writeForIssueMany(value, oldProject, oldGroups, oldUsers) { issues, subscription, hide ->
                if (hide) {
                    listOf(createHideChunk(subscription, value))
                } else {
                    val matches = issueMatchesSearch(issues, value)

                    if (column != null) {
                        val row = swimlaneSettingsLogic.getRow(xdIssue, xdSprint)
                        val result = createChunk(subscription, CellEvent(row, column, value, SprintIssueEventType.CELL, matches))

                        // A sorted subscription whose search contains the issue also gets a
                        // reorder event placing the issue after its neighbour.
                        if (subscription.hasSorting && matches) {
                            // Narrows the subscription's search to the column and then to the row,
                            // keeping the search's order.
                            val filteredIssues = row.filterIssues((column.filterIssues(subscription.search!!.asQuery(XdIssue)))).entityIterable.toList()
                            val i = filteredIssues.indexOf(issue)
                            // For a filtered list [A, B, C], moving C gives index 2 and previous
                            // B, so the pair is (B, C); moving A gives a null previous.
                            val previous = if (i == 0) null else filteredIssues[i - 1]
                            listOf(result, createChunk(subscription, ReorderEvent(SprintIssueEventType.REORDER,
                                    listOf(ReorderPair(previous?.let { XodusDatabase.wrap(Issue::class.java, it) }, value))
                            )))
                        } else {
                            listOf(result)
                        }
                    } else {
                        // No board column holds the issue's value, so subscribers are told to drop
                        // the card.
                        listOf(createChunk(subscription, RemovalEvent(value, false, SprintIssueEventType.REMOVE, matches)))
                    }
                }
            }
        }
    }

    /**
     * Returns the local ids of the swimlanes that come after the given issue once the combined
     * swimlane list is reversed.
     */
    private fun getLeadingIds(value: Issue, agile: Agile, sprint: Sprint): List<Long> {
        val swimlanes = sprint.xdEntity.swimlanesSortOrder.orderedEntityContainers

        // The swimlane filter runs as the agile owner, and the finally block clears that principal
        // even if filtering throws.
        val owner = agile.owner!!.entity
        try {
            principalManager.setTemporaryServerPrincipal(owner)
            val sprintLogic = agile.xdEntity.sprintLogic
            // Swimlanes found among the sprint's issues are appended after those from the sprint's
            // swimlane sort order.
            agile.xdEntity.swimlaneSettingsLogic.filterSwimlanes(sprintLogic.getIssues(sprint.xdEntity), true)
                    .asIterable()
                    .forEach { swimlanes.add(XodusDatabase.wrap(Issue::class.java, it.entity)) }
        } finally {
            principalManager.unsetTemporaryServerPrincipal()
        }

        // For swimlanes [S1, S2, S3], the reversed list is [S3, S2, S1]. For S2, order is 1 and
        // the result is [S1]. For S1, the range 3..2 is empty, so the result is [-1]. An issue
        // that is not a swimlane here gives an empty list.
        val orderedSwimlanes = swimlanes.map { (it as Issue).entityLocalId }.reversed()
        val order = orderedSwimlanes.indexOf(value.entityLocalId)

        return if (order < 0) {
            emptyList()
        } else {
            arrayListOf<Long>().apply {
                addAll(((order + 1)..(orderedSwimlanes.size - 1)).map { orderedSwimlanes[it] })
            }.also {
                if (it.isEmpty()) {
                    it.add(-1) // marks that no swimlane follows
                }
            }
        }
    }

    private fun createRemoveChunk(issues: Iterable<Entity>?, subscription: SprintSubscription, matchesBacklog: Boolean, value: Issue): OutboundEvent {
        return createChunk(subscription, RemovalEvent(value, matchesBacklog, SprintIssueEventType.REMOVE, issueMatchesSearch(issues, value)))
    }

    /**
     * A hide is always sent with no backlog match and no search match.
     */
    private fun createHideChunk(subscription: SprintSubscription, value: Issue): OutboundEvent {
        return createChunk(subscription, RemovalEvent(value, false, SprintIssueEventType.HIDE, false))
    }

    /**
     * A null issue set means the subscription has no search, so the issue counts as matching;
     * otherwise the store's query engine checks membership.
     */
    private fun issueMatchesSearch(issues: Iterable<Entity>?, value: Issue): Boolean {
        return if (issues == null) true else {
            val entity = value.entity
            entity.store.queryEngine.contains(issues, entity)
        }
    }

    /**
     * Collects the listeners bound to the store under the lock and closes them only after both
     * maps are published.
     */
    internal fun close(store: TransientEntityStore) {
        // A HashSet, so each listener is closed once.
        val listeners = HashSet<SprintEventListener>()
        lock.withLock {
            sprintToListener.beginWrite().run {
                forEach {
                    if (it.key.entity.store == store) {
                        remove(it.key)
                        listeners += it.value
                    }
                }
                endWrite()
            }
        }
        lock.withLock {
            agileToListeners.beginWrite().run {
                forEach {
                    if (it.key.entity.store == store) {
                        remove(it.key)
                    }
                }
                endWrite()
            }
        }
        // A failure closing one listener is logged and does not stop the others from closing.
        listeners.forEach {
            try {
                it.close()
            } catch (t: Throwable) {
                liveUpdateLog.error(t) { "Failed to close sprint listener, orphaned sprint: ${it.sprint}, association entity store: $store" }
            }
        }
    }


    companion object : KLogging() {

        /**
         * Joins the issue's directly assigned sprints with the sprints of non-explicit agiles
         * covering the project. When accept is given, agiles it rejects are skipped in both parts.
         */
        fun getAllIssueSprints(issue: XdIssue, project: XdProject, ignoreQuery: Boolean,
                               accept: (XdAgile.() -> Boolean)? = null): Sequence<XdSprint> {
            val sprintsSequence = issue.sprints.asSequence()
            var sequence = if (accept != null) {
                sprintsSequence.filter { it.agile.accept() }
            } else {
                sprintsSequence
            }

            val parent = issue.parent

            XdAgile.query(XdAgile::projects contains project and (XdAgile::isExplicit ne true)).asIterable().forEach { agile ->
                if (accept != null && !agile.accept()) return@forEach
                // Only agiles whose sprint logic is a QuerySprintLogic contribute computed
                // sprints.
                val logic = agile.sprintLogic as? QuerySprintLogic ?: return@forEach
                val owner = agile.owner
                try {
                    // Sprint membership is computed as the agile owner, and the finally block
                    // clears that principal for each agile.
                    principalManager.setTemporaryServerPrincipal(owner.entity)

                    val swimlaneLogic = agile.swimlaneSettingsLogic
                    val sprints = if (ignoreQuery) logic.getIssueSprintsIgnoreQuery(issue) else logic.getIssueSprints(issue)
                    // Sequence concatenation and filter are lazy, so this filter runs later, when
                    // the result is consumed, after the outer finally. For that reason it sets and
                    // clears the owner principal itself.
                    sequence += if (parent == null) {
                        sprints.asSequence()
                    } else {
                        sprints.asSequence().filter { sprint ->
                            try {
                                principalManager.setTemporaryServerPrincipal(agile.owner.entity)
                                // For an issue with a parent, drops the sprints where
                                // shouldSkipAsCardSubtaskForParent holds for that parent with this
                                // agile's logic and swimlane settings.
                                !(sprint.shouldSkipAsCardSubtaskForParent(parent, logic, swimlaneLogic))
                            } finally {
                                principalManager.unsetTemporaryServerPrincipal()
                            }
                        }
                    }
                } finally {
                    principalManager.unsetTemporaryServerPrincipal()
                }
            }

            return sequence
        }
    }
}
