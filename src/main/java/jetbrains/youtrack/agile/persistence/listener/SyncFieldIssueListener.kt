/*
 * Keeps agile board sprints in step with issue field values: when an issue is created or changed,
 * each board that syncs sprints with a field and includes the issue's project gets a sprint for
 * the values the issue holds. Both handlers pick boards through getAffectedAgiles and route every
 * creation through getOrCreateSprint, which skips names that exist, are empty or are rejected.
 */
package jetbrains.youtrack.agile.persistence.listener

import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.fields.XdProjectVersion
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.getStartDate
import jetbrains.youtrack.agile.persistence.isValidSprintName
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.gaprest.db.util.asIterable
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.and
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query
import mu.KLogging
import org.springframework.stereotype.Service

@Service
class SyncFieldIssueListener : AgileEntityListener<XdIssue> {
    override val entityType: XdEntityType<XdIssue> get() = XdIssue

    override fun addedSyncBeforeConstraints(added: XdIssue) {

        val project = added.project
        val affectedAgiles = getAffectedAgiles(added)

        affectedAgiles.forEach { agile ->
            val field = agile.sprintSyncField!!
            val projectField = field.getProjectCustomField(project)

            projectField?.let {
                val values = field.getValues(added).toList()
                // An empty value on a field allowed to be empty maps to a sprint named by the
                // field's empty-value text; if that text is missing, the empty name creates
                // nothing.
                if (values.isEmpty() && projectField.canBeEmpty) {
                    val defaultValue = projectField.nullValueText ?: ""
                    agile.getOrCreateSprint(defaultValue)
                } else {
                    ensureSprintsForValues(agile, values)
                }
            }
        }
    }

    override fun updatedSync(old: XdIssue, current: XdIssue) {
        getAffectedAgiles(current).forEach { agile ->

            val field = agile.sprintSyncField!!
            val projectField = field.getProjectCustomField(current.project)

            projectField?.let {
                val currentValues = field.getValues(current).toList()
                // Unlike on creation, an empty value here maps to the empty-value sprint without
                // checking canBeEmpty.
                if (currentValues.isEmpty()) {
                    val defaultValue = projectField.nullValueText ?: ""
                    agile.getOrCreateSprint(defaultValue)
                } else {
                    // Only newly added values need sprints: for current values [A, B] and old [A],
                    // just B is ensured.
                    ensureSprintsForValues(agile, currentValues - field.getValues(old))
                }
            }
        }
    }

    private fun ensureSprintsForValues(agile: XdAgile, issueFieldValues: List<Any?>) {
        issueFieldValues.forEach {
            // Versions also supply start and release dates as the sprint bounds.
            val value = it as XdField
            val version = value as? XdProjectVersion
            agile.getOrCreateSprint(value.name, version?.getStartDate(), version?.releaseDate)
        }
    }

    private fun XdAgile.getOrCreateSprint(name: String, start: Long? = null, finish: Long? = null) {
        // Checking for an existing name first keeps repeated events from duplicating a sprint.
        if (findSprint(name) != null) {
            return
        }
        if (name.isEmpty()) {
            return
        }

        if (!isValidSprintName(name)) {
            logger.warn("$name is restricted for sprint")
            return
        }

        newSprint(name).apply {
            this.finish = finish
            this.start = start
        }

        logger.debug("Create sprint $name for agile ${this.name}")
    }

    // Agiles that sync sprints with a field and include the issue's project
    private fun getAffectedAgiles(issue: XdIssue) = XdAgile.query(
        (XdAgile::sprintSyncField ne null) and (XdAgile::projects contains issue.project)
    ).asIterable()

    companion object : KLogging()

}
