/*
 * Works out which custom fields an agile board may use for columns, issue-based swimlanes and
 * estimation, and which boards already refer to a given field or project. Each getAvailable
 * function starts from a set of field prototypes and narrows it by type. It then passes the result
 * through filterFieldsForProjects. That step keeps only prototypes whose project fields belong to
 * one of the given projects and are permitted to the user. The usage properties return lazy
 * database queries of XdAgile boards that reference a prototype through state, estimation,
 * swimlane or card settings, or that include a project.
 */
package jetbrains.youtrack.agile.persistence

import jetbrains.charisma.customfields.complex.common.BundleCustomFieldType
import jetbrains.charisma.customfields.complex.enumeration.singleEnumFieldType
import jetbrains.charisma.customfields.complex.state.singleStateFieldType
import jetbrains.charisma.customfields.persistence.XdAbstractCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.fields
import jetbrains.charisma.customfields.persistence.getPermittedProjectCustomFields
import jetbrains.charisma.customfields.persistence.isEstimationField
import jetbrains.charisma.customfields.plugin.XdCustomFieldType
import jetbrains.charisma.customfields.plugin.customFieldTypesManager
import jetbrains.youtrack.agile.persistence.card.XdCardField
import jetbrains.youtrack.agile.persistence.card.XdCardSettings
import jetbrains.youtrack.agile.persistence.swimlane.XdAttributeBasedSwimlaneSettings
import jetbrains.youtrack.agile.persistence.swimlane.XdIssueBasedSwimlaneSettings
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Security
import jetbrains.youtrack.gaprest.db.util.asIterable
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.or
import kotlinx.dnq.query.query
import kotlinx.dnq.query.union

fun getAvailableColumnFields(projects: Iterable<XdProject>, currentUser: XdUser): Iterable<XdCustomFieldPrototype> {
    // The type match runs in the database as one query: it keeps prototypes whose type name equals
    // that of the single enum type or the single state type.
    val allAppropriateFieldTypes = XdCustomFieldPrototype.query(
        getTypeFilteringNode(singleEnumFieldType) or getTypeFilteringNode(singleStateFieldType)
    )
    return filterFieldsForProjects(allAppropriateFieldTypes.asIterable(), projects, currentUser)
}

/**
 * Unlike the column case, the bundle-type check runs in memory after the project and permission
 * filtering. So every prototype is loaded first.
 */
fun getAvailableIssueBasedSwimlanesFields(projects: Iterable<XdProject>, currentUser: XdUser): Iterable<XdCustomFieldPrototype> {
    return filterFieldsForProjects(XdCustomFieldPrototype.all().asIterable(), projects, currentUser)
            .filter { it.type is BundleCustomFieldType }
}

fun getAvailableEstimationFields(projects: Iterable<XdProject>, currentUser: XdUser): Iterable<XdCustomFieldPrototype> {
    // The estimation check is applied in memory to every prototype before the project filtering.
    return filterFieldsForProjects(XdCustomFieldPrototype.all().asIterable().filter {
        it.isEstimationField
    }, projects, currentUser)
}

val XdCustomFieldPrototype.agileStateUsages: XdQuery<XdAgile>
    get() = XdAgile.query(XdAgile::statePrototype eq this)

/**
 * A field can serve as either an attribute-based or an issue-based swimlane. Each query maps to
 * its parent board, and the union gives one board query covering both kinds.
 */
val XdCustomFieldPrototype.swimlaneSettingsUsages: XdQuery<XdAgile>
    get() = XdAttributeBasedSwimlaneSettings.query(XdAttributeBasedSwimlaneSettings::field eq this).mapDistinct(
            XdAttributeBasedSwimlaneSettings::parent
    ).union(
            XdIssueBasedSwimlaneSettings.query(XdIssueBasedSwimlaneSettings::field eq this).mapDistinct(
                    XdIssueBasedSwimlaneSettings::parent
            )
    )


val XdCustomFieldPrototype.agileEstimationUsages: XdQuery<XdAgile>
    get() = XdAgile.query(XdAgile::timePrototype eq this)

/**
 * The distinct mapping steps go from card fields to their settings and then to the boards. This
 * way a board with several card fields for this prototype appears once.
 */
val XdCustomFieldPrototype.cardSettingsUsage: XdQuery<XdAgile>
    get() = XdCardField.filter { eq(it.field, this@cardSettingsUsage) }.mapDistinct(
            XdCardField::settings
    ).mapDistinct(
            XdCardSettings::agile
    )

// Keeps only the fields that are attached to one of the projects and readable by the user
private fun filterFieldsForProjects(fields: Iterable<XdCustomFieldPrototype>, projects: Iterable<XdProject>, currentUser: XdUser): Iterable<XdCustomFieldPrototype> {
    // Kotlin's intersect returns a Set in the order of the first collection. So the result keeps
    // the order of the input prototypes, with duplicates removed.
    return fields.intersect(
            projects.flatMap {
                // Collects the project-level fields of every given project. It then keeps only
                // those that the user is permitted under UNSORTED_READ access.
                it.fields.asIterable()
            }.intersect(
                    getPermittedProjectCustomFields(
                            currentUser,
                            Security.CustomFieldsAccess.UNSORTED_READ
                    ).asIterable()
            ).map {
                // Maps the surviving project fields back to their shared prototypes so they can be
                // compared with the input prototypes.
                it.prototype
            }
    )
}

val XdProject.agileUsages: XdQuery<XdAgile>
    get() = XdAgile.query(XdAgile::projects contains this)

/**
 * Builds a query condition comparing a prototype's stored type name with the name the type manager
 * reports for the given type.
 */
private fun getTypeFilteringNode(type: XdCustomFieldType<*>) = XdAbstractCustomFieldPrototype::typeName eq customFieldTypesManager.getTypeName(type)
