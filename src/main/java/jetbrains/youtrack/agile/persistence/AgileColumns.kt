/*
 * Manages agile board columns that are tied to one state-like custom field. setColumnsCustomField
 * switches that field, deletes every existing column setting, then reseeds columns from values
 * shared by the board's projects. Each column's field values are ORed into a filter node that
 * filterIssues applies to issue queries. matchesProject and assertCanMoveIssue check the column's
 * values against an issue's or project's copy of the field. getPossibleColumnFields picks the
 * prototypes that may serve as the column field.
 */
package jetbrains.youtrack.agile.persistence

import jetbrains.charisma.customfields.complex.common.issueFilteringNode
import jetbrains.charisma.customfields.complex.enumeration.getSingleEnumFieldType
import jetbrains.charisma.customfields.complex.state.getSingleStateFieldType
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.predefined.IssueStateSuppliedField
import jetbrains.charisma.main.isEmpty
import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.database.exceptions.UserConstraintValidationException
import jetbrains.exodus.query.NodeBase
import jetbrains.mps.internationalization.runtime.LocaleUtil
import jetbrains.mps.webr.runtime.templateComponent.LogicException
import jetbrains.youtrack.agile.Localization
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.gaprest.db.util.asIterable
import kotlinx.dnq.query.*

val DEFAULT_VISIBLE_COLUMNS = listOf(
        IssueStateSuppliedField.States.OPEN,
        IssueStateSuppliedField.States.IN_PROGRESS,
        IssueStateSuppliedField.States.FIXED,
        IssueStateSuppliedField.States.VERIFIED
).map { it.presentation(LocaleUtil.DEFAULT_LOCALE) }

/**
 * Does nothing when the board has no column field. Otherwise it creates or reuses one column per
 * default state, with the board owner as the user passed to the value lookup.
 */
private fun XdAgile.initColumnSettings() {
    val statePrototype = statePrototype ?: return
    val defaultStates = calculateStates(projects.toList(), statePrototype, owner)
    defaultStates.forEach { getOrCreateColumn(it) }
}

fun calculateStates(projects: Iterable<XdProject>, statePrototype: XdCustomFieldPrototype, user: XdUser): Collection<String> {
    val allPossibleStates = projects.getPossibleValues(statePrototype, user)
    // Matching is by string against the default-locale presentations, and order follows
    // allPossibleStates. For example, values [Submitted, Open, Fixed] give [Open, Fixed].
    val defaultStates = allPossibleStates intersect DEFAULT_VISIBLE_COLUMNS
    // Fall back to the first few values when none of the default states are available
    return defaultStates.ifEmpty { allPossibleStates.take(4) }
}

/**
 * Columns are recreated only when the field actually changes. Old columns are deleted first, so no
 * values from the previous field survive.
 */
fun XdAgile.setColumnsCustomField(field: XdCustomFieldPrototype) {
    if (field != statePrototype) {
        statePrototype = field
        columnSettings.asSequence().forEach { it.delete() }
        initColumnSettings()
    }
}

/**
 * A column with no field values has a null node and gets an empty query, not an unfiltered one.
 */
fun XdAgileColumn.filterIssues(issues: XdQuery<XdIssue>): XdQuery<XdIssue> {
    val filterNode = filterNode
    return if (filterNode != null) issues.query(filterNode) else XdIssue.emptyQuery()
}

/**
 * Throws LogicException when the board has no column field. Throws ConstraintsValidationException
 * when the issue's project lacks that field, or when none of this column's values exist there.
 */
fun XdAgileColumn.assertCanMoveIssue(issue: XdIssue) {
    val field = agile.statePrototype ?: throw LogicException(Localization.noColumnField())
    val projectCustomField = field.getProjectCustomField(issue.project)
    val customFieldName = field.presentation
    if (projectCustomField == null) {
        throw ConstraintsValidationException(
                UserConstraintValidationException(
                        Localization.noColumnFieldForProject(
                                customFieldName, issue.project.name, customFieldName, issue.project.name
                        )
                )
        )
    }
    if (getValuesForIssueProject(issue).isEmpty) {
        val column = allPresentations.joinToString()
        throw ConstraintsValidationException(
                UserConstraintValidationException(
                        Localization.noColumnValueForProject(
                                column, customFieldName, issue.project.name, column
                        )
                )
        )
    }
}

/**
 * True when at least one of the column's value names can be set on the project's copy of the
 * field.
 */
fun XdAgileColumn.matchesProject(project: XdProject): Boolean {
    val statePrototype = agile.statePrototype ?: return false
    val projectField = statePrototype.getProjectCustomField(project)
    return if (projectField != null) {
        fieldValues.asSequence().map(XdAgileColumnFieldValue::name).any { projectField.canSetValueString(it) }
    } else {
        false
    }
}

/**
 * The first value supplies the starting node, and each later one is ORed onto it. Values Open and
 * Reopened give Open OR Reopened, and no values gives null.
 */
val XdAgileColumn.filterNode: NodeBase?
    get() = fieldValues.asSequence()
            .fold<XdAgileColumnFieldValue, NodeBase?>(null) { result, fieldValue ->
                result?.or(fieldValue.issueFilteringNode) ?: fieldValue.issueFilteringNode
            }

// Prototypes attached to every project of the board and readable by the board owner
private fun XdAgile.getAllProjectsFields(): Iterable<XdCustomFieldPrototype> {
    val projectSet = projects.toSet()
    return (XdCustomFieldPrototype.all().asIterable()).filter { prototype ->
        prototype.instances.mapDistinct(XdProjectCustomField::project).toList().containsAll(projectSet) && prototype.instances
                .asSequence()
                .filter { pcf -> projectSet.contains(pcf.project) }
                .all { pcf -> pcf.isAccessible(Operation.READ, owner) }
    }
}

/**
 * Keeps only single-value enum or state prototypes, since a column maps to exactly one value per
 * issue.
 */
fun XdAgile.getPossibleColumnFields(): Iterable<XdCustomFieldPrototype> {
    return getAllProjectsFields().filter {
        val type = it.type
        type == getSingleEnumFieldType() || type == getSingleStateFieldType()
    }
}

/**
 * Searches the values of every column and returns the first one with this exact name, or null if
 * there is none.
 */
fun XdAgile.findColumnValueForName(name: String): XdAgileColumnFieldValue? {
    return columnSettings.flatMapDistinct(XdAgileColumn::fieldValues)
            .filter { it.name eq name }
            .firstOrNull()
}

/**
 * Returns null when no column field is set, when the issue has no value, or when the first value
 * is not an XdField.
 */
fun XdAgile.getColumnFieldValue(issue: XdIssue): XdField? {
    val statePrototype = statePrototype
    return statePrototype?.getValues(issue)?.firstOrNull() as? XdField
}
