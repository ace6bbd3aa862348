package jetbrains.youtrack.agile.sprint.logic

import java.util.concurrent.ConcurrentLinkedDeque
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.persistent.UserActionJobContainer
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdSprint
import kotlinx.dnq.query.toList

fun archivedSprintLog(sprint: XdSprint, agile: XdAgile) =
        "Sprint [${sprint.name}] of agile board [${agile.name}] archived: the sync field has no such value"

fun restoredSprintLog(sprint: XdSprint, agile: XdAgile) =
        "Sprint [${sprint.name}] of agile board [${agile.name}] restored: the sync field has such a value again"

/**
 * Query-based sprints become explicit: every issue the old query placed in a sprint gets an
 * explicit link to it.
 */
class MigrateAgileFromQueryToExplicitLinkJob(
        private val agile: XdAgile,
        private val oldSyncField: XdCustomFieldPrototype?,
        private val oldQuery: String) : Runnable {
    override fun run() {
        ChangeAgileSettingsUtil.addLinksFromSprintsToIssues(agile, oldSyncField, oldQuery)
    }
}

/**
 * The board got another sync field: sprints are created for its values, and sprints of names it
 * doesn't have are archived.
 */
class ChangeSprintSyncFieldJob(private val agile: XdAgile, private val syncField: XdCustomFieldPrototype) : Runnable {
    override fun run() {
        ChangeAgileSettingsUtil.processArchivedSprints(agile, syncField)
    }
}

/**
 * A board without sprints gets explicit sprints: the issues of its query are linked to its sprint.
 */
class MigrateAgileFromNoSprintToExplicitSchemeJob(private val agile: XdAgile, private val query: String) : Runnable {
    override fun run() {
        ChangeAgileSettingsUtil.addLinksFromSprintsToIssues(agile, null, query)
    }
}

/**
 * Explicit sprints give way to one sprint of the board's query: only the current sprint is kept,
 * and the explicit links of its issues are cleared, one job a sprint.
 */
class MigrateAgileToNoSprintsImplicitSchemeJob(
        private val container: UserActionJobContainer,
        private val agile: XdAgile,
        private val currentSprint: XdSprint?) : Runnable {
    override fun run() {
        ChangeAgileSettingsUtil.removeAllSprintsExceptCurrent(currentSprint)
        val queue = agile.sprints.toList().toCollection(ConcurrentLinkedDeque<XdSprint>())
        ChangeAgileSettingsUtil.clearSprintLinks(container, agile, queue, null)
    }
}

/**
 * Explicit sprints give way to one explicit sprint: the current sprint keeps its issues, the other
 * sprints are removed.
 */
class MigrateAgileToNoSprintsExplicitSchemeJob(
        private val container: UserActionJobContainer,
        private val agile: XdAgile,
        private val currentSprint: XdSprint?) : Runnable {
    override fun run() {
        ChangeAgileSettingsUtil.removeAllSprintsExceptCurrent(currentSprint)
    }
}

/**
 * Query-based sprints give way to one explicit sprint: the issues the query placed in the current
 * sprint are linked to it, then the other sprints are removed.
 */
class MigrateAgileToNoSprintsExplicitSchemeQueryJob(
        private val container: UserActionJobContainer,
        private val agile: XdAgile,
        private val currentSprint: XdSprint?,
        private val prototype: XdCustomFieldPrototype?,
        private val query: String) : Runnable {
    override fun run() {
        ChangeAgileSettingsUtil.addLinksFromSprintsToIssues(agile, prototype, query)
        ChangeAgileSettingsUtil.removeAllSprintsExceptCurrent(currentSprint)
    }
}
