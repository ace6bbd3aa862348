/*
 * Decides whether a sprint name is still backed by the board's sync field and updates sprints when
 * a field value is renamed. handleValueRename uses hasUsages to choose between renaming or
 * archiving this sprint and creating another, and newSprint copies version dates into the sprint.
 */
package jetbrains.youtrack.agile.persistence.listener

import jetbrains.charisma.customfields.complex.common.getFields
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.fields.XdProjectVersion
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.persistence.getStartDate
import jetbrains.youtrack.core.persistent.issue.XdProject
import kotlinx.dnq.query.any
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.flatMapDistinct
import kotlinx.dnq.query.intersect
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.not
import kotlinx.dnq.query.query

/**
 * A name counts as used if it is a project field's empty-value text or the name of a non-archived
 * sync field value in the board's projects.
 */
fun XdAgile.hasUsages(sprintName: String) = hasProjectsWithNullValue(sprintName) || hasFieldWithName(sprintName)

private fun XdAgile.hasFieldWithName(sprintName: String): Boolean {
    val field = sprintSyncField!!

    return getFields(field, projects, sprintName)
        .query(not(XdField::archived eq true))
        .isNotEmpty()
}

private fun XdAgile.hasProjectsWithNullValue(nullValue: String): Boolean {
    // Keeps only the project fields of the board's projects that are instances of the sync field.
    val projectTypeFields = projects.flatMapDistinct(XdProject::fields)
        .intersect(sprintSyncField!!.instances)

    return projectTypeFields.any(XdProjectCustomField::nullValueText eq nullValue)
}

fun XdSprint.handleValueRename(oldName: String, newName: String?, value: XdField?) {
    if (newName != null) {
        val existingSprint = agile.findSprint(newName)

        // If the old name is unused, this sprint is archived when a sprint with the new name
        // already exists, and renamed otherwise; if it is still used, a new sprint is added unless
        // one exists or the new name is empty.
        if (!agile.hasUsages(oldName)) {
            existingSprint?.let {
                archived = true
            } ?: run {
                this.name = newName
            }
        } else if (existingSprint == null && newName.isNotEmpty()) {
            value?.let {
                agile.newSprint(value)
            } ?: run {
                agile.newSprint(newName)
            }
        }
    }
}

fun XdAgile.newSprint(value: XdField) {
    newSprint(value.name).apply {
        (value as? XdProjectVersion)?.let {
            finish = it.releaseDate
            start = it.getStartDate()
        }
    }
}
