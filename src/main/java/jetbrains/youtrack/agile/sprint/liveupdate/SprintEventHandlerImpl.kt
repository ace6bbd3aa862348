/*
 * Turns in-memory issue change events into live-update messages for agile boards. handleEvent
 * branches on the event type, and for link changes it classifies the changed member through
 * getEventInfo. It then writes RemoveFromSprintDTO, RemoveFromAgileDTO or ReEstimateDTO objects
 * through txn.next, and records the old project, groups and users on the same txn. Sprint and
 * agile lookups go through the AgileCache bean, and each remove DTO records whether the issue
 * matches the agile's backlog at handling time. Most paths end by clearing txn.subtasksOnly;
 * ignored link members and time re-estimates return early and leave it unchanged.
 */
package jetbrains.youtrack.agile.sprint.liveupdate

import com.jetbrains.teamsys.dnq.database.EntityOperations
import jetbrains.charisma.customfields.persistence.XdAbstractCustomFieldPrototype
import jetbrains.charisma.customfields.simple.common.periodFieldTypeExt
import jetbrains.charisma.event.InMemoryEventType
import jetbrains.charisma.event.InMemoryTransactionEventsData
import jetbrains.exodus.core.dataStructures.Pair
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.xodus.lang.get
import jetbrains.youtrack.agile.persistence.AgileCache
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.persistence.issueMatchesBacklog
import jetbrains.youtrack.agile.sprint.ReEstimateDTO
import jetbrains.youtrack.agile.sprint.RemoveFromAgileDTO
import jetbrains.youtrack.agile.sprint.RemoveFromSprintDTO
import jetbrains.youtrack.agile.sprint.logic.FieldSprintLogicImpl
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.event.persistent.EventHandler
import jetbrains.youtrack.event.persistent.EventProducerImpl
import jetbrains.youtrack.event.persistent.EventProducerImpl.RingBufferTxn
import jetbrains.youtrack.event.persistent.XdAbstractEvent
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.toXd
import org.springframework.stereotype.Component

@Component
class SprintEventHandlerImpl() : EventHandler {
    /**
     * Resolved from ServiceLocator on every access through this getter; no value is stored.
     */
    private val agileCache: AgileCache get() = ServiceLocator.getBean("agileCache") as AgileCache

    override fun handleEvent(txn: RingBufferTxn, issue: Entity, value: Pair<InMemoryEventType, Entity>): Boolean {
        val event = value.second
        when (value.first) {
            InMemoryEventType.MODIFY_LINK -> {
                val changedLinkMemberName = event.get("memberName") as? String
                // A missing member name or a change to the subtask link returns true at once, so
                // txn.subtasksOnly is not reset for it.
                if (changedLinkMemberName == null || changedLinkMemberName == txn.subtask) {
                    return true
                }
                val (project, syncPrototypes, eventMember) = getEventInfo(issue, changedLinkMemberName, txn)
                val xdEvent = event.toXd<XdAbstractEvent>()
                // Agiles that already got a RemoveFromSprintDTO from a removed field value; the
                // added-links pass skips them, so the issue is not also removed from their
                // empty-version sprint.
                val agilesWithRemovedFromSprints = mutableSetOf<XdAgile>()
                val currentIssue = issue.toXd<XdIssue>()

                when (eventMember) {
                    ConsideredEventMember.SPRINT -> {
                        // Only removed Sprint links whose entity still exists are used, because
                        // the sprint must be loaded to reach its agile.
                        xdEvent.removedLinks.forEach { link ->
                            if (link.type == "Sprint" && !EntityOperations.isRemoved(link)) {
                                val sprint = link.toXd<XdSprint>()
                                addRemoveFromSprintDTO(txn, sprint.agile, sprint, currentIssue)
                            }
                        }
                    }
                    ConsideredEventMember.PROJECT -> {
                        xdEvent.removedLinks.forEach { link ->
                            if (link.type == "Project") {
                                // Stores the id of the project the issue left on the txn.
                                txn.oldProject = link.id
                                // Agiles implicit for the old project but not for the new one: old
                                // {A, B} and new {B, C} give only A, so the issue leaves A while B
                                // keeps it.
                                val agilesOfOldProjectOnly = agileCache
                                        .getImplicitAgiles(link.toXd<XdProject>())
                                        .subtract(agileCache.getImplicitAgiles(project))
                                agilesOfOldProjectOnly.forEach { agile ->
                                    addRemoveFromAgileDTO(txn, agile, currentIssue)
                                }
                            }
                        }
                    }
                    ConsideredEventMember.PERMITTED_GROUP -> {
                        xdEvent.removedLinks.forEach { link ->
                            if (link.type == "UserGroup") {
                                // The list is created lazily and kept on the txn, so ids from
                                // several removed links accumulate.
                                if (txn.oldGroups == null) {
                                    txn.oldGroups = mutableListOf()
                                }
                                txn.oldGroups!!.add(link.id)
                            }
                        }
                        // An addition alone still creates an empty list, so oldGroups is non-null
                        // whenever any group link changed, even with no removals.
                        xdEvent.addedLinks.forEach { link ->
                            if (txn.oldGroups == null && link.type == "UserGroup") {
                                txn.oldGroups = mutableListOf()
                            }
                        }
                    }
                    ConsideredEventMember.PERMITTED_USER -> {
                        xdEvent.removedLinks.forEach { link ->
                            if (link.type == "User") {
                                if (txn.oldUsers == null) {
                                    txn.oldUsers = mutableListOf()
                                }
                                txn.oldUsers!!.add(link.id)
                            }
                        }
                        // As with groups, an added user only ensures that oldUsers exists.
                        xdEvent.addedLinks.forEach { link ->
                            if (txn.oldUsers == null && link.type == "User") {
                                txn.oldUsers = mutableListOf()
                            }
                        }
                    }
                    ConsideredEventMember.SPRINT_CUSTOM_FIELD -> {
                        // A removed field value is matched by name to a sprint in each agile
                        // synced with this field; each match removes the issue from that sprint.
                        xdEvent.removedLinks.forEach { link ->
                            if (DnqUtils.isTypeOf(link.type, "Field") && !EntityOperations.isRemoved(link)) {
                                syncPrototypes[changedLinkMemberName]?.let { item ->
                                    item.agiles.forEach { agile ->
                                        (link["name"] as? String)?.let { sprintName ->
                                            agile.findSprint(sprintName)?.let { sprint ->
                                                addRemoveFromSprintDTO(txn, agile, sprint, currentIssue)
                                                agilesWithRemovedFromSprints.add(agile)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        xdEvent.addedLinks.forEach { link ->
                            if (DnqUtils.isTypeOf(link.type, "Field")) {
                                syncPrototypes[changedLinkMemberName]?.let { item ->
                                    val prototype = item.prototype
                                    // Empty-version handling runs only when the project has this
                                    // field and the field can be empty.
                                    prototype.getProjectCustomField(project)?.let { field ->
                                        if (field.canBeEmpty) {
                                            item.agiles.forEach { agile ->
                                                if (!agilesWithRemovedFromSprints.contains(agile)) { // in case of empty version
                                                    // Finds the sprint this agile uses for issues with
                                                    // no value in the field, if there is one, and
                                                    // removes the issue from it.
                                                    FieldSprintLogicImpl(agile, prototype).getEmptyVersionSprintIgnoreQuery(issue.toXd())?.let { sprint ->
                                                        addRemoveFromSprintDTO(txn, agile, sprint, currentIssue)
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    ConsideredEventMember.PARENT -> {
                        // Only the first added link is taken as the new parent; removing a parent
                        // writes nothing here.
                        xdEvent.addedLinks.firstOrNull()?.let { newParent ->
                            agileCache.getAgilesWithoutCardSubtasks(newParent.toXd<XdIssue>().project).forEach { agile ->
                                val swimlaneLogic = agile.swimlaneSettingsLogic
                                val parentIssue = newParent.toXd<XdIssue>()
                                // A swimlane parent leaves the issue alone; otherwise the issue is
                                // removed from every sprint of the parent on each agile of the
                                // parent's project that does not show subtasks on cards.
                                if (!swimlaneLogic.isSwimlane(parentIssue)) {
                                    agile.sprintLogic.getIssueSprints(parentIssue).asIterable().forEach { sprint ->
                                        addRemoveFromSprintDTO(txn, agile, sprint, currentIssue)
                                    }
                                }
                            }
                        }
                    }
                    else -> {
                    }
                }
            }
            InMemoryEventType.MODIFY_PROPERTY -> {
                val project = issue.toXd<XdIssue>().project
                val timePrototypes = agileCache.getTimePrototypes(project)
                val changedPropertyName = event.get("memberName")
                // A property change counts only when its member name is a time field prototype of
                // the issue's project.
                val item = timePrototypes[changedPropertyName]
                item?.let {
                    // The event holds the previous value, while the new one is read from the
                    // issue.
                    val oldValue = event.toXd<XdAbstractEvent>().propertyDirect
                    val newValue = it.prototype.let { prototype ->
                        val type = prototype.type
                        // Period fields are converted to minutes; other types use the value
                        // returned by the field type.
                        if (type == periodFieldTypeExt) {
                            periodFieldTypeExt.getValueInMinutes(issue.toXd(), prototype as XdAbstractCustomFieldPrototype)
                        } else {
                            type.getValue(issue, prototype.entity)
                        }
                    }
                    // One DTO covers every agile tracking this field, given by entity id.
                    txn.next.set(ReEstimateDTO(oldValue, newValue, it.agiles.map { agile -> agile.entityId }.toSet(), issue.id))
                    // Returns false and skips the subtasksOnly reset below.
                    return false
                }
            }
            else -> {
            }
        }

        // Reached by link events on a named non-subtask member and by any event not handled above.
        txn.subtasksOnly = false
        return true
    }

    private fun getEventInfo(entity: Entity, changedLinkMemberName: String, txn: EventProducerImpl.RingBufferTxn): Triple<XdProject, Map<String, AgileCache.AgileCacheItem>, ConsideredEventMember> {
        val project = entity.toXd<XdIssue>().project
        val syncPrototypes = agileCache.getSyncPrototypes(project)
        // Order matters: a synced custom field name wins over the fixed member names, and
        // txn.parent is compared only after them.
        val eventMember = when {
            syncPrototypes.containsKey(changedLinkMemberName) -> ConsideredEventMember.SPRINT_CUSTOM_FIELD
            changedLinkMemberName == "_sprints" -> ConsideredEventMember.SPRINT
            changedLinkMemberName == "permittedGroup" -> ConsideredEventMember.PERMITTED_GROUP
            changedLinkMemberName == "permittedUser" -> ConsideredEventMember.PERMITTED_USER
            changedLinkMemberName == "project" -> ConsideredEventMember.PROJECT
            changedLinkMemberName == txn.parent -> ConsideredEventMember.PARENT
            else -> ConsideredEventMember.OTHER
        }
        return Triple(project, syncPrototypes, eventMember)
    }

    private fun addRemoveFromSprintDTO(txn: RingBufferTxn, agile: XdAgile, sprint: XdSprint, issue: XdIssue) {
        // Backlog membership is computed now, against the issue's state at handling time.
        val isInBacklog = agile.issueMatchesBacklog(issue)
        txn.next.set(RemoveFromSprintDTO(sprint.entityId, issue.entityId, isInBacklog))
    }

    private fun addRemoveFromAgileDTO(txn: RingBufferTxn, agile: XdAgile, issue: XdIssue) {
        val isInBacklog = agile.issueMatchesBacklog(issue)
        txn.next.set(RemoveFromAgileDTO(agile.entityId, issue.entityId, isInBacklog))
    }

    /**
     * Adds nothing to the inherited behaviour.
     */
    override fun handleRemovedEvent(txn: RingBufferTxn, event: Entity, data: InMemoryTransactionEventsData) {
        super.handleRemovedEvent(txn, event, data)
    }
}
