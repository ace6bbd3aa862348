/*
 * Computes, for an agile board, the values its projects offer for a field, whether a named value
 * may be edited, and which bundle value to prefill when creating an issue. getPossibleValues on
 * the board routes a field to its projects' short names, to an empty list for instant fields, or
 * through the field's prototype to values gathered per project bundle. getUnusedValueForProject
 * relies on getUnusedValuePresentations to list unused names or logins, then maps the chosen
 * string back to a bundle element with findElement.
 */
package jetbrains.youtrack.agile.persistence

import jetbrains.charisma.customfields.complex.common.BundleCustomFieldType
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdBundle
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import jetbrains.charisma.customfields.persistence.fields.XdUsersBundle
import jetbrains.charisma.keyword.predefinedFieldProject
import jetbrains.charisma.keyword.predefinedFieldService
import jetbrains.charisma.main.isNotEmpty
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.youtrack.agile.Localization
import jetbrains.youtrack.api.customfields.DetalizationLevel
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.util.asIterable
import kotlinx.dnq.toXd
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query

/**
 * Gives false when the field or its prototype is null or the type is not a bundle type. Otherwise
 * every bundle that holds the name must allow UPDATE; if no bundle holds it, all() on the empty
 * list gives true.
 */
fun XdAgile.isValueEditable(field: IField?, name: String): Boolean {
    val prototype = field?.customFieldPrototype?.toXd<XdCustomFieldPrototype>()
    return if (prototype != null) {
        if (prototype.type !is BundleCustomFieldType) return false
        val bundles = getAllFieldBundles(prototype).filter { it.findElement(name) != null }
        bundles.all { it.isAccessible(Operation.UPDATE) }
    } else false
}

/**
 * Projects where the prototype is not attached are skipped, and a bundle shared by several
 * projects is listed once because of distinct().
 */
fun XdAgile.getAllFieldBundles(prototype: XdCustomFieldPrototype): Iterable<XdBundle<*>> =
    projects.asSequence().mapNotNull { prototype.getProjectCustomField(it)?.bundle }.distinct().asIterable()

fun XdAgile.getProjectsForIssueCreation(user: XdUser = xdLoggedInUser): Iterable<XdProject> = projects.asIterable().filter {
    user.hasPermissionInProject(Permission.CREATE_ISSUE, it)
}

fun XdAgile.getPossibleValues(field: XdCustomFieldPrototype, user: XdUser? = null): Iterable<String> {
    return projects.asIterable().getPossibleValues(field, user)
}

fun XdAgile.getPossibleValues(field: IField, user: XdUser? = null): Iterable<String> {
    return when {
        field == predefinedFieldProject -> {
            projects.asIterable().map { it.shortName }
        }
        // Instant fields offer no values, so an empty list is returned.
        predefinedFieldService.getInstantFields().contains(field) -> {
            arrayListOf()
        }
        else -> {
            // Throws if a field that is neither the project field nor an instant field has no
            // prototype.
            val prototype = field.customFieldPrototype!!.toXd<XdCustomFieldPrototype>()
            getPossibleValues(prototype, user)
        }
    }
}

/**
 * A null user skips the READ check. The result keeps insertion order: projects in order, each
 * field bundle in sortedElements order.
 */
fun Iterable<XdProject>.getPossibleValues(field: XdCustomFieldPrototype, user: XdUser?): LinkedHashSet<String> {
    val result = LinkedHashSet<String>()
    // use case-insensitive comparing
    val lowercaseValues = HashSet<String>()
    val projectCustomFields = mapNotNull(field::getProjectCustomField)
    projectCustomFields
        .filter { user === null || it.isAccessible(Operation.READ, user) }
        .forEach { projectCustomField ->
            when (val bundle = projectCustomField.bundle) {
                is XdFieldBundle<*> -> {
                    val values = bundle.sortedElements.asSequence()
                        .map { it.name }
                        .filter { lowercaseValues.add(it.toLowerCase()) }
                    result.addAll(values)
                }
                is XdUsersBundle -> {
                    // Banned users are left out, and logins are deduplicated only by exact match
                    // in the result set.
                    result.addAll(bundle.users.query(XdUser::banned ne true).asSequence().map { it.login })
                }
                else -> {
                }
            }
        }
    return result
}

/**
 * Usage: when creating issues we should predict field values so we select default value of project CF
 * or we choose single value that is not used in already existing issues
 *
 * @return the matching bundle element, or null if there is none
 */
fun XdProjectCustomField.getUnusedValueForProject(usedValues: Iterable<String>): Any? {
    // A field that may stay empty gets no predicted value.
    if (canBeEmpty) return null
    val bundle = bundle ?: return null
    val defaults = defaultValues // get defaults from concrete project field
    // Null for bundle kinds other than users or field bundles; an empty list falls through and
    // gives null.
    val elements = bundle.getUnusedValuePresentations(usedValues) ?: return null
    if (defaults.isNotEmpty()) {
        // Defaults are rendered as unlocalized primitive strings so they can be compared with
        // element names or logins; with elements [A, B, C] and defaults rendering to [C, B],
        // intersect keeps the elements' order and picks B.
        val valueRenderer = prototype.type.getValueRenderer("")
        val defaultValue = (elements intersect defaults
            .map { valueRenderer.render(it, DetalizationLevel.PRIMITIVE_NO_LOCALIZATION) })
            .firstOrNull()
        if (defaultValue != null) return bundle.findElement(defaultValue)
    }
    // select any other element if we have
    return elements.firstOrNull()?.let { bundle.findElement(it) }
}

fun XdBundle<*>.getUnusedValuePresentations(usedValues: Iterable<String>): List<String>? {
    return when (this) {
        is XdUsersBundle -> {
            // minus() drops every entry equal to a used value; the match is exact and
            // case-sensitive.
            users.query(XdUser::banned ne true).asIterable()
                .map(XdUser::login)
                .minus(usedValues)
        }
        is XdFieldBundle<*> -> {
            // Archived elements are never offered.
            children.query(XdField::archived ne true).asIterable()
                .map(XdField::name)
                .minus(usedValues)
        }
        else -> null
    }
}

fun XdAgile.getDefaultSprintName(): String = Localization.defaultSprintName()
