/*
 * Builds a validity report for an agile board by running a fixed series of checks and collecting
 * localized messages into separate warning and error lists. The checks cover the board's projects,
 * sprints, columns field, swimlane field and sprint sync field. The status getter runs the checks
 * and passes the shared lists to private helpers that append to them. Access messages address the
 * logged-in user directly when that user owns the board, and name the owner otherwise. Only errors
 * make a board invalid; warnings never do.
 */
package jetbrains.youtrack.agile.persistence

import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdLocalizableField
import jetbrains.charisma.persistence.customfields.userActionJobContainer
import jetbrains.charisma.persistent.DatabaseUtils
import jetbrains.youtrack.agile.Localization
import jetbrains.youtrack.agile.persistence.query.agileQueryAnalyzer
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUserOrNull
import kotlinx.dnq.toXd
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList

/**
 * Recomputed on every read, so invalid and getStatus each rerun every check. The JvmName keeps
 * this getter from clashing on the JVM with the getStatus function below.
 */
val XdAgile.status: AgileStatus @JvmName("statusOf") get() {
    val warnings = ArrayList<String>()
    val errors = ArrayList<String>()
    // While a job runs, no other check is made: the result has jobRunning set and exactly this one
    // error.
    if (userActionJobContainer.hasNotFinishedJobForEntity(entity)) {
        errors.add(Localization.jobIsRunningForAgile())
        return AgileStatus(true, warnings, errors)
    }

    if (projects.isEmpty) {
        errors.add(Localization.agileHasNoProjects())
    }
    if (projects.query(XdProject::archived eq true).isNotEmpty) {
        errors.add(Localization.agileProjectsArchived())
    }
    // Warns only when the owner has neither READ access to a project nor READ_ISSUE permission in
    // it.
    if (projects.asSequence().any { !it.isAccessible(Operation.READ, owner) && !owner.hasPermissionInProject(Permission.READ_ISSUE, it) }) {
        warnings.add(Localization.agileProjectsNotAccessible())
    }
    if (sprints.isEmpty) {
        errors.add(Localization.agileHasNoSprints())
    }
    val columnsField = statePrototype
    // A prototype's instances can belong to projects outside this board, so this id set limits the
    // field-access filters below to the board's own projects.
    val projectsFilter = DatabaseUtils.toIdSet(projects.entityIterable)
    if (columnsField == null) {
        errors.add(Localization.noColumnsField())
    } else {
        val projectFields = columnsField.instances
        // These are the board projects that have no instance of the columns field. For example,
        // with projects A, B and C and the field attached to A and C, the error names only "B".
        val projectsWithoutStateField = projects.exclude(
            projectFields.mapDistinct(XdProjectCustomField::project)
        ).toList()
        if (projectsWithoutStateField.any()) {
            errors.add(Localization.columnsFieldNotAttachedToProjects("\"" + columnsField.presentation + "\"", "\"" + projectsWithoutStateField.joinToString { it.name } + "\""))
        }
        appendFieldAccessMessages(
            columnsField.presentation,
            projectFields.asIterable()
                .filter { it.project.entityId in projectsFilter && !it.isAccessible(Operation.READ, owner) }
                .map { it.project },
            errors
        )
        // The default-state check runs only when at least one column exists.
        if (columnSettings.isEmpty) {
            errors.add(Localization.noColumns())
        } else {
            appendDefaultStateWillNotBeAdded(warnings)
        }
    }
    // Resolved through the swimlane settings' filter field; a null at any step skips the swimlane
    // access check.
    val swimlanesCustomField = swimlaneSettings?.run { filterFieldNullable?.customFieldPrototype }?.toXd<XdCustomFieldPrototype>()
    if (swimlanesCustomField != null) {
        appendFieldAccessMessages(
            swimlanesCustomField.presentation,
            swimlanesCustomField.instances.asIterable()
                .filter { it.project.entityId in projectsFilter && !it.isAccessible(Operation.READ, owner) }
                .map { it.project },
            errors
        )
    }

    // An implicit board that uses sprints needs a sync field; explicit boards and boards with
    // sprints disabled skip this check.
    if (!isExplicit && !disableSprints && sprintSyncField == null) {
        errors.add(Localization.noSprintField())
    }

    val user = loggedInUserOrNull
    // Without a logged-in user, the sync-field and query checks are skipped entirely.
    if (!isExplicit && user != null) {
        checkSyncFieldStatus(warnings, errors)
        agileQueryAnalyzer.analyzeAgileQuery(this, user.toXd<XdUser>(), warnings, errors)
    }
    // Swimlane configuration errors are added last, for every board not stopped by a running job.
    errors.addAll(swimlaneSettingsLogic.configurationErrors)
    return AgileStatus(false, warnings, errors)
}

val XdAgile.invalid: Boolean get() = !status.isValid

/**
 * Applies only to explicit boards that receive new issues, either through kanban with sprints
 * disabled or through a default sprint. It warns about projects whose default state value matches
 * no column presentation, ignoring case.
 */
private fun XdAgile.appendDefaultStateWillNotBeAdded(warnings: MutableList<String>) {
    if (isExplicit &&
        (addNewIssueToKanban && disableSprints || (!disableSprints && defaultSprint != null)) &&
        statePrototype != null) {
        val allColumnPresentations = columnSettings.asSequence().map { it.allPresentations }.flatten().map { it.toLowerCase() }
        // Pairs each project with the first default value of its state field. A project without
        // the field yields null, which is not an XdLocalizableField and so counts as a problem.
        val projectsWithProblems = projects.asSequence().map {
            statePrototype!!.getProjectCustomField(it)?.defaultValues?.firstOrNull() to it
        }.filter { (value, _) ->
            value !is XdLocalizableField || value.presentation.toLowerCase() !in allColumnPresentations
        }.toList()
        if (projectsWithProblems.size > 1) {
            // Lists at most three names; with five problem projects A to E this gives "A, B, C,
            // ...".
            val projectsPresentation = projectsWithProblems.map { it.second.name }.take(3).joinToString() + if (projectsWithProblems.size > 3) ", ..." else ""
            warnings.add(Localization.projectsHasValueForColumnThatIsNotVisibleOnTheBoard(projectsPresentation))
        } else if (projectsWithProblems.size == 1) {
            warnings.add(Localization.projectHasValueForColumnThatIsNotVisibleOnTheBoard(projectsWithProblems[0].second.name))
        }
    }
}

/**
 * Sorts each board project into lists of problems; one project can land in several lists. Nothing
 * happens when no sync field is set.
 */
private fun XdAgile.checkSyncFieldStatus(warnings: MutableList<String>, errors: MutableList<String>) {
    val sprintSyncField = sprintSyncField ?: return
    val noProjectField = ArrayList<XdProject>()
    val cantUpdateBundle = ArrayList<XdProject>()
    val cantSetValue = ArrayList<XdProject>()
    val cantReadValue = ArrayList<XdProject>()
    val conditional = ArrayList<XdProject>()
    for (project in projects.asSequence()) {
        val field = sprintSyncField.getProjectCustomField(project)
        if (field != null) {
            // Only bundle fields are checked here. A non-bundle field or a missing bundle gives
            // null, which is not false, so the project is not added.
            if ((field as? XdBundleProjectCustomField)?.bundle?.isAccessible(Operation.UPDATE, owner) == false) {
                cantUpdateBundle.add(project)
            }
            if (!field.isAccessible(Operation.UPDATE, owner)) {
                cantSetValue.add(project)
            }
            if (!field.isAccessible(Operation.READ, owner)) {
                cantReadValue.add(project)
            }
            if (field.condition != null) {
                conditional.add(project)
            }
        } else {
            noProjectField.add(project)
        }
    }

    val syncFieldAsString = "\"" + sprintSyncField.presentation + "\""
    val ownerAsString = owner.visibleName
    if (cantUpdateBundle.isNotEmpty()) {
        val projects = cantUpdateBundle.projectsToString()
        // Message wording depends on whether the viewer is the owner; the same test is used for
        // every owner-facing message in this file.
        if (owner == loggedInUserOrNull?.toXd<XdUser>()) {
            warnings.add(Localization.youCantAddValuesToSyncField(syncFieldAsString, syncFieldAsString, projects))
        } else {
            warnings.add(Localization.ownerCantAddValuesToSyncField(ownerAsString, syncFieldAsString, syncFieldAsString, projects))
        }
    }
    if (cantSetValue.isNotEmpty()) {
        val projects = cantSetValue.projectsToString()
        if (owner == loggedInUserOrNull?.toXd<XdUser>()) {
            warnings.add(Localization.youCantUpdateSyncField(syncFieldAsString, syncFieldAsString, projects))
        } else {
            warnings.add(Localization.ownerCantUpdateSyncField(ownerAsString, syncFieldAsString, syncFieldAsString, projects))
        }
    }
    // A sync field the owner cannot read is reported as an error, while update problems above are
    // only warnings.
    appendFieldAccessMessages(syncFieldAsString, cantReadValue, errors)
    if (noProjectField.isNotEmpty()) {
        errors.add(Localization.syncFieldIsNotAttached(syncFieldAsString, noProjectField.projectsToString()))
    }
    if (conditional.isNotEmpty()) {
        warnings.add(Localization.syncFieldIsConditional(syncFieldAsString, conditional.projectsToString()))
    }
}

private fun ArrayList<XdProject>.projectsToString() = "\"" + joinToString { it.name } + "\""

/**
 * Adds nothing when the list is empty; otherwise it adds one message naming every listed project,
 * in quotes.
 */
private fun XdAgile.appendFieldAccessMessages(
    fieldName: String,
    cantReadValue: Collection<XdProject>,
    messages: MutableList<String>
) {
    if (cantReadValue.isNotEmpty()) {
        val projects = "\"" + cantReadValue.joinToString { it.name } + "\""
        if (owner == loggedInUserOrNull?.toXd<XdUser>()) {
            messages.add(Localization.fieldIsNotVisibleToYou(fieldName, projects))
        } else {
            messages.add(Localization.fieldIsNotVisibleToOwner(owner.visibleName, fieldName, projects))
        }
    }
}

/**
 * Function form of status, computing the report afresh on each call.
 */
fun XdAgile.getStatus() = status

/**
 * A board's status: its errors, which make it invalid, and its warnings.
 */
class AgileStatus(val jobRunning: Boolean, val warnings: List<String>, val errors: List<String>) {
    /**
     * Warnings and jobRunning are ignored here; a running job still makes the board invalid
     * through the error it adds.
     */
    val isValid: Boolean get() = errors.isEmpty()
}
