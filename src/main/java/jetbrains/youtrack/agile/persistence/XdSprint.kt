package jetbrains.youtrack.agile.persistence

import jetbrains.charisma.customfields.persistence.fields.XdProjectVersion
import jetbrains.youtrack.agile.Localization
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.persistent.issue.XdIssue
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdNullableLongProp

/**
 * Stored association names for each direction of the issue-sprint link; both must stay stable for
 * existing data to resolve.
 */
const val SPRINT_TO_ISSUE_ASSOCIATION_NAME = "_issues"
const val ISSUE_TO_SPRINT_ASSOCIATION_NAME = "_sprints"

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

var XdProjectVersion.startDate by xdNullableLongProp()

fun isValidSprintName(name: String): Boolean {
    // Trimming and lower-casing make the reserved-name check ignore case and surrounding
    // whitespace.
    val trimmed = name.trim().toLowerCase()
    // Localized names of the current and default sprints in every supported locale are reserved
    val defaultSprintNames = listOf(Localization.currentSprintKey, Localization.defaultSprintKey).flatMap {
        localizer.supportedLocales.map { locale -> localizer.getMsgInLocale(it, locale.locale).toLowerCase() }
    }
    return !defaultSprintNames.contains(trimmed)
}
