/*
 * Checks whether the current user may change an issue's swimlane field. It throws
 * ForbiddenException when the issue itself cannot be updated. It also throws when the linked
 * custom field is attached to the issue's project and cannot be updated in that issue.
 */
@file:JvmName("XdAttributeBasedSwimlaneSettingsKt")

package jetbrains.youtrack.agile.persistence.swimlane

import javax.ws.rs.ForbiddenException

import jetbrains.youtrack.agile.Localization
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.isAccessible

fun XdAttributeBasedSwimlaneSettings.assertCanUpdateField(issue: XdIssue) {
    if (issue.isAccessible(Operation.UPDATE).not()) {
        throw ForbiddenException(Localization.cantEditField(issue.idReadable))
    }

    // When no custom field is linked (a predefined field), or the field is not attached to the
    // issue's project, only the issue-level check applies.
    field?.let { field ->
        field.getProjectCustomField(issue.project)?.let {
            if (!it.isAccessibleInIssue(Operation.UPDATE, issue)) {
                throw ForbiddenException(Localization.cantEditField(issue.idReadable))
            }
        }
    }
}
