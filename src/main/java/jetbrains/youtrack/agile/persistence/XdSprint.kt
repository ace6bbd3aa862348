/*
 * Defines the stored board sprint and the free functions around it. A sprint is a child of its
 * XdAgile board, has a name, goal, nullable start and finish and an archived flag, and is linked
 * many-to-many with issues. It owns its per-column card orders (XdStateSortOrder), its user
 * swimlane settings and one swimlane order, which the companion's factory creates before any
 * caller setup runs. The file also adds a start date to project versions and checks new sprint
 * names against reserved localized names.
 */
package jetbrains.youtrack.agile.persistence

import jetbrains.charisma.customfields.persistence.fields.XdProjectVersion
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.Localization
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.order.XdSortOrder
import jetbrains.youtrack.core.security.Operation
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.and
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdNullableLongProp
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

/**
 * The two association names appear in swapped order on the sprint and issue sides, so both ends
 * describe one link.
 */
const val SPRINT_TO_ISSUE_ASSOCIATION_NAME = "_issues"
const val ISSUE_TO_SPRINT_ASSOCIATION_NAME = "_sprints"

/**
 * A sprint of a board: the issues it holds (explicitly, or by the board's logic), its dates, and
 * the manual order of its cards and swimlanes.
 */
class XdSprint(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdSprint>("Sprint", LegacyStoreContainer) {
        /**
         * The swimlane order is a required xdLink1, so it is set before init runs; init may still
         * replace it.
         */
        override fun new(init: XdSprint.() -> Unit) = super.new {
            swimlanesSortOrder = XdSortOrder.new()
            init()
        }

        fun new(agile: XdAgile, name: String) = new {
            this.agile = agile
            this.name = name
        }

        fun new(agile: XdAgile, name: String, start: Long?, finish: Long?) = new {
            this.agile = agile
            this.name = name
            this.start = start
            this.finish = finish
        }
    }

    /**
     * Being a parent link, this puts the sprint in its board's sprints set.
     */
    var agile: XdAgile by xdParent(XdAgile::sprints)

    /**
     * Stored as "versionName".
     */
    var name by xdRequiredStringProp("versionName")
    var goal by xdStringProp()
    var start by xdNullableLongProp()
    var finish by xdNullableLongProp()
    var archived by xdBooleanProp()

    /**
     * CLEAR on both ends means deleting a sprint or an issue removes only the link, not the entity
     * on the other side.
     */
    val issues: XdMutableQuery<XdIssue> by xdLink0_N(
        XdIssue::sprints,
        SPRINT_TO_ISSUE_ASSOCIATION_NAME,
        ISSUE_TO_SPRINT_ASSOCIATION_NAME,
        OnDeletePolicy.CLEAR,
        OnDeletePolicy.CLEAR
    )

    /**
     * These are child sets, so the entries go away with the sprint.
     */
    val sortOrders by xdChildren0_N(XdStateSortOrder::sprint)
    val userSwimlaneSettings by xdChildren0_N(XdUserSwimlaneSettings::sprint)

    /**
     * The manual order of the swimlanes; deleted with the sprint.
     */
    var swimlanesSortOrder: XdSortOrder by xdLink1(XdSortOrder, onDelete = OnDeletePolicy.CASCADE)

    /**
     * A sprint is as accessible as its board.
     */
    fun isAccessible(operation: Operation) = agile.isAccessible(operation)

    /**
     * The manual card order of one column in one swimlane, if any was made.
     */
    fun getSortOrder(column: XdAgileColumn, swimlaneId: Long): XdStateSortOrder? =
        sortOrders.query((XdStateSortOrder::state eq column) and (XdStateSortOrder::swimlaneId eq swimlaneId)).firstOrNull()
}

/**
 * XdIssue<->XdSprint.
 */
val XdIssue.sprints: XdMutableQuery<XdSprint> by xdLink0_N(
    XdSprint::issues,
    ISSUE_TO_SPRINT_ASSOCIATION_NAME,
    SPRINT_TO_ISSUE_ASSOCIATION_NAME,
    OnDeletePolicy.CLEAR,
    OnDeletePolicy.CLEAR
)

/**
 * The getter and setter are renamed on the JVM because the getStartDate and setStartDate extension
 * functions below would otherwise have the same JVM signatures.
 */
var XdProjectVersion.startDate by xdNullableLongProp()
    @JvmName("startDateOf") get
    @JvmName("startDateOf") set

fun XdProjectVersion.getStartDate() = startDate
fun XdProjectVersion.setStartDate(value: Long?) { startDate = value }
/**
 * The top-level function takes the same parameters as the extension setter, so it needs its own
 * JVM name.
 */
@JvmName("setStartDateOf")
fun setStartDate(version: XdProjectVersion, value: Long?) = version.setStartDate(value)

/**
 * Rejects a name that equals, ignoring case and surrounding whitespace, the current-sprint or
 * default-sprint message in any supported locale. For example, "  Foo " becomes "foo" and is
 * rejected if any locale's message lowercases to "foo". Only the candidate is trimmed, not the
 * messages.
 */
fun isValidSprintName(name: String): Boolean {
    val trimmed = name.trim().toLowerCase()
    // Localized names of the current and default sprints in every supported locale are reserved
    val defaultSprintNames = listOf(Localization.currentSprintKey, Localization.defaultSprintKey).flatMap {
        localizer.supportedLocales.map { locale -> localizer.getMsgInLocale(it, locale.locale).toLowerCase() }
    }
    return !defaultSprintNames.contains(trimmed)
}
