/*
 * Moves an agile board between sprint schemes (sprints synced from a custom field, query-based
 * sprints, explicit issue links, or a single sprint) and performs the sprint and issue-link
 * changes underneath. The public methods read the board's current settings, then hand the work to
 * a silent transactional job that userActionJobContainer registers on behalf of the board owner,
 * passing the board entity. The internal helpers do the work inside those jobs.
 * createMissingSprints turns field values into lowercase sprint names, and processArchivedSprints
 * archives or restores sprints against that name set. clearSprintLinks drains a shared queue of
 * sprints one job at a time.
 */
package jetbrains.youtrack.agile.sprint.logic

import java.util.LinkedHashSet
import java.util.Queue
import java.util.concurrent.ConcurrentLinkedDeque

import jetbrains.charisma.customfields.complex.version.multiVersionFieldType
import jetbrains.charisma.customfields.complex.version.singleVersionFieldType
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import jetbrains.charisma.customfields.persistence.fields.XdProjectVersion
import jetbrains.charisma.persistence.customfields.userActionJobContainer
import jetbrains.charisma.persistent.UserActionJobContainer
import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdAgileColumn
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.persistence.getAllFieldBundles
import jetbrains.youtrack.agile.persistence.getDefaultSprintName
import jetbrains.youtrack.agile.persistence.getStartDate
import jetbrains.youtrack.agile.persistence.setStartDate
import jetbrains.youtrack.core.dates.getDateFinishInTimezone
import jetbrains.youtrack.core.dates.getDateStartInTimezone
import jetbrains.youtrack.core.legacy.flush

import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.flatMapDistinct
import kotlinx.dnq.query.iterator
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList

import mu.KLoggable
import mu.KLogger

import org.joda.time.DateTimeZone

import kotlin.math.max

object ChangeAgileSettingsUtil : KLoggable {

  override val logger: KLogger = logger()

  /**
   * Creates missing sprints for the sprint synchronization field of the agile
   */
  fun createMissingSprints(agile: XdAgile) {
    // Nothing happens when the board has no sync field, and the set of names returned by the
    // private overload is discarded here.
    agile.sprintSyncField?.let {
      createMissingSprints(agile, it)
    }
  }

  fun migrateAgileFromQueryToExplicitLink(
    agile: XdAgile,
    oldSyncField : XdCustomFieldPrototype?,
    oldQuery: String
  ) {
    userActionJobContainer.getOrCreateSilentTransactionalJobOnBehalfOf(
      agile.owner.entity,
      MigrateAgileFromQueryToExplicitLinkJob(agile, oldSyncField, oldQuery),
      "Migrate agile to explicit query",
      agile.entity)
  }

  fun migrateAgileFromExplicitLinkToQuery(
    agile: XdAgile
  ) {
    val container = userActionJobContainer
    // The sync field and the container are read before the job is queued, so the job uses the
    // values from the time of the call.
    val syncField = agile.sprintSyncField

    container.getOrCreateSilentTransactionalJobOnBehalfOf(
      agile.owner.entity, {

      // Archiving against field values only runs when a sync field is set, but all sprints,
      // archived ones included, are then queued for link removal.
      syncField?.let { prototype ->
        processArchivedSprints(agile, prototype)
      }

      // This queue is shared by the chain of per-sprint jobs that clearSprintLinks starts, each of
      // which polls one sprint from it.
      val queue = agile.sprints.toList().toCollection(ConcurrentLinkedDeque<XdSprint>())

      // A null callback means nothing extra runs after the last sprint is cleared.
      clearSprintLinks(container, agile, queue, null)
    }, "Migrate agile from explicit to query", agile.entity)
  }

  fun changeSprintSyncField(
    agile: XdAgile
  ) {
    val container = userActionJobContainer

    // No job is queued when the board has no sync field.
    agile.sprintSyncField?.let {
      container.getOrCreateSilentTransactionalJobOnBehalfOf(
        agile.owner.entity,
        ChangeSprintSyncFieldJob(agile, it),
        "Migrate agile from no sprint to query",
        agile.entity)
    }
  }

  internal fun processArchivedSprints(agile: XdAgile, syncField: XdCustomFieldPrototype) {
    // Names are compared in lowercase, so a sprint called "Sprint 1" counts as present for a field
    // value "sprint 1". Sprints created here are in the returned set, so the loop below leaves
    // them unarchived.
    val fieldValues = createMissingSprints(agile, syncField)

    // Sprints created above are flushed before the loop reads agile.sprints again.
    flush()

    agile.sprints.asIterable().forEach { sprint ->
      val name = sprint.name.toLowerCase()
      if (!fieldValues.contains(name)) {
        sprint.archived = true
        logger.info { archivedSprintLog(sprint, agile) }
      } else if (sprint.archived) {
        sprint.archived = false
        logger.info { restoredSprintLog(sprint, agile) }
      }
    }

    flush()
  }

  fun migrateAgileFromNoSprintToExplicitScheme(
    agile: XdAgile,
    query: String
  ) {
    userActionJobContainer.getOrCreateSilentTransactionalJobOnBehalfOf(
      agile.owner.entity,
      MigrateAgileFromNoSprintToExplicitSchemeJob(agile, query),
      "Migrate agile to explicit query",
      agile.entity)
  }

  fun migrateAgileToNoSprintsImplicitScheme(agile: XdAgile) {
    val container = userActionJobContainer
    val currentSprint = agile.sprintLogic.currentSprint
    container.getOrCreateSilentTransactionalJobOnBehalfOf(
      agile.owner.entity,
      MigrateAgileToNoSprintsImplicitSchemeJob(container, agile, currentSprint),
      "Migrating agile ${agile.name} from explicit scheme to no sprint scheme",
        agile.entity)
  }

  fun migrateAgileToNoSprintsExplicitScheme(agile: XdAgile) {
    val container = userActionJobContainer
    val currentSprint = agile.sprintLogic.currentSprint
    // This overload goes through addOrReplaceTransactionSafeSilentTransactionalJobOnBehalfOf,
    // unlike the others, which call getOrCreateSilentTransactionalJobOnBehalfOf.
    container.addOrReplaceTransactionSafeSilentTransactionalJobOnBehalfOf(
      agile.owner.entity,
      MigrateAgileToNoSprintsExplicitSchemeJob(container, agile, currentSprint),
      "Migrating agile ${agile.name} from explicit scheme to no sprint scheme",
        agile.entity)
  }

  /**
   * This overload also passes the old sync prototype and the query to its job.
   */
  fun migrateAgileToNoSprintsExplicitScheme(
    agile: XdAgile,
    prototype: XdCustomFieldPrototype?,
    query: String
  ) {
    val container = userActionJobContainer
    val currentSprint = agile.sprintLogic.currentSprint
    container.getOrCreateSilentTransactionalJobOnBehalfOf(
      agile.owner.entity,
      MigrateAgileToNoSprintsExplicitSchemeQueryJob(container, agile, currentSprint, prototype, query),
      "Migrating agile ${agile.name} from explicit scheme to no sprint scheme",
        agile.entity)
  }

  /**
   * Removes all explicit sprints from the agile except current sprint.
   */
  internal fun removeAllSprintsExceptCurrent(sprint: XdSprint?) {
    // A null sprint leaves the board unchanged.
    if (sprint == null) {
      return
    }

    //remove all other sprints
    sprint.agile.sprints.exclude(sprint).asIterable().forEach {
      it.delete()
    }

    //clear sprint name, dates, etc
    sprint.start = null
    sprint.finish = null
    sprint.archived = false
    // The kept sprint takes the board's default sprint name.
    sprint.name = sprint.agile.getDefaultSprintName()

    flush()
  }

  /**
   * Recursively iterates over all sprints, and clear links between sprint and issues.
   */
  internal fun clearSprintLinks(
      container: UserActionJobContainer,
      agile: XdAgile,
      queue : Queue<XdSprint>,
      finishedCallback : Runnable?)
  {
    // poll removes the head of the queue. When the queue is already empty, the callback runs at
    // once and no job is created.
    val sprint = queue.poll()
    if (sprint != null) {
      container.getOrCreateSilentTransactionalJobOnBehalfOf(
        agile.owner.entity,
        Runnable {
          try {
            // A fresh logic object is built inside each job for the sprint it handles.
            val sprintLogic = ExplicitSprintLogicImpl(agile)
            var i = 0
            sprintLogic.getExplicitIssues(sprint).asIterable().forEach { issue ->
              sprintLogic.removeIssue(sprint, issue)
              ++i
              // Removals are flushed every 100 issues and logged every 1000. For 250 issues,
              // flushes happen at 100 and 200, then once more after the loop, with a log line for
              // 250.
              if (i % 100 == 0) {
                flush()
                if (i % 1000 == 0) {
                  logger.info { "Migrated $i issues from sprint $sprint" }
                }
              }
            }
            // When the count is a multiple of 100, the last batch was already flushed and no
            // closing log line is written. A sprint with no linked issues therefore causes neither
            // a flush nor a log line.
            if (i % 100 != 0) {
              flush()
              logger.info { "Migrated $i issues from sprint $sprint" }
            }
          } finally {
            // This check sits in finally, so the next sprint's job is still scheduled even if
            // removing an issue throws. If the container has already finished, the remaining
            // sprints are only reported. The callback runs only after the job for the last sprint.
            if (!queue.isEmpty()) {
              if (container.isFinished) {
                logger.error { "Missing on migration: ${queue.size} sprints from agile ${agile.entityId}" }
              } else {
                clearSprintLinks(container, agile, queue, finishedCallback)
              }
            } else {
              finishedCallback?.run()
            }
          }
        }, "Migrate sprint from explicit query", sprint.entity)
    } else {
        finishedCallback?.run()
    }
  }

  private fun createMissingSprints(agile: XdAgile, syncField: XdCustomFieldPrototype): Iterable<String> {
    val sprintNames = agile.sprints.asIterable().map { it.name.toLowerCase() }.toSet()
    // Values come from the children of every field bundle, with archived ones dropped. For version
    // field types, released versions are dropped too, and those children are cast to
    // XdProjectVersion.
    val fields = agile.getAllFieldBundles(syncField).filterIsInstance<XdFieldBundle<*>>()
      .flatMap { it.children.asIterable() }.filter { !it.archived }.let {
      if (syncField.type == singleVersionFieldType || syncField.type == multiVersionFieldType) {
        it.filter { !(it as XdProjectVersion).released }
      } else {
        it
      }
    }

    // The LinkedHashSet keeps the field order and collapses names that appear in more than one
    // bundle.
    val result = LinkedHashSet<String>()

    fields.forEach {
      val name = it.name.toLowerCase()
      result.add(name)

      if (!sprintNames.contains(name)) {
        createSprint(agile, it)
      }
    }

    // Every project where the field can be empty adds its null-value text as an extra sprint name.
    // A sprint with that text is created when findSprint finds none.
    agile.projects.asSequence().map { syncField.getProjectCustomField(it) }.filterNotNull().forEach {
      if (it.canBeEmpty) {
        val nullValueText = it.nullValueText ?: ""
        result.add(nullValueText.toLowerCase())
        if (agile.findSprint(nullValueText) == null) {
          agile.newSprint(nullValueText)
        }
      }
    }

    return result
  }

  /**
   * Adds explicit links from non-archived sprints to the issues matched by the query-based sprint logic.
   */
  internal fun addLinksFromSprintsToIssues(agile : XdAgile, syncField: XdCustomFieldPrototype?, query: String) {
    // Issues come from field-based logic when a sync field is given, and from query-only logic
    // otherwise.
    val querySprintLogic : QuerySprintLogic =  if (syncField != null)
      FieldSprintLogicImpl(agile, syncField, query)
    else
      QueryNoSprintsLogicImpl(agile, query)

    val sprintLogic = ExplicitSprintLogicImpl(agile)

    // These are the distinct names of the field values mapped to any board column. They decide
    // which non-swimlane issues get linked.
    val columnNames = agile.columnSettings
      .flatMapDistinct(XdAgileColumn::fieldValues)
      .asIterable()
      .map{ it.name }.toSet()

    // Only non-archived sprints receive links.
    agile.sprints
      .query(XdSprint::archived ne true)
      .toList()
      .forEach{ sprint ->

        val issues = querySprintLogic.getIssues(sprint)
        for (issue in issues) {
        // add issue in next case
        // 1. issue is a part of swimlane
        if (agile.swimlaneSettingsLogic.isSwimlane(issue)) {
          sprintLogic.addExplicitIssue(sprint, issue)
        }
        else {
          // 2. issue goes to column
          val columnValue = agile.statePrototype?.getValue(issue)
          if (columnValue is XdField && columnNames.contains(columnValue.name)) {
            sprintLogic.addExplicitIssue(sprint, issue)
            // add parent if child was added
            val parentIssue = issue.parent
            if (parentIssue != null &&
              querySprintLogic.matchesIssueIgnoreQuery(sprint, parentIssue))
              sprintLogic.addExplicitIssue(sprint, parentIssue)
          }
        }

      }
      // Flushes once per sprint after all of its issues are linked.
      flush()
    }
  }

  private fun createSprint(agile : XdAgile, field: XdField) {
    var sprint: XdSprint? = null

    try {
      // The default range runs from the start computed for the current time in UTC to the finish
      // computed for that start plus DEFAULT_SPRINT_DURATION minus one millisecond.
      val timeMillis = System.currentTimeMillis()
      val from = getDateStartInTimezone(timeMillis, DateTimeZone.UTC)
      val to = getDateFinishInTimezone(from + DEFAULT_SPRINT_DURATION - 1, DateTimeZone.UTC)

      sprint = XdSprint.new(agile, field.name, from, to)

      // For versions, the release date replaces the finish, even when it is null. A missing
      // version start is set two weeks before the release, clamped at zero, so a release at
      // 1,000,000,000 ms gives a start of 0 because that is less than 1,209,600,000 ms.
      if (field is XdProjectVersion) {
        val releaseDate = field.releaseDate
        sprint.finish = releaseDate

        if (field.getStartDate() == null && releaseDate != null) {
          field.setStartDate(max(0L, releaseDate - DEFAULT_SPRINT_DURATION))
        }
        sprint.start = field.getStartDate()
      }

      logger.info("Sprint ${sprint.name} created for agile ${agile.name}")
    } catch (cve : ConstraintsValidationException) {
      // When a constraint fails, any sprint already created is deleted and the error is logged,
      // not rethrown.
      sprint?.delete()
      logger.error("Failed to create sprint due to: ", cve)
    }
  }

  /**
   * 1000 * 60 * 60 * 24 * 14 = 1,209,600,000 ms, which fits in Int arithmetic before the widening
   * to Long.
   */
  private const val DEFAULT_SPRINT_DURATION: Long = 1000 * 60 * 60 * 24 * 14 //Two weeks
}
