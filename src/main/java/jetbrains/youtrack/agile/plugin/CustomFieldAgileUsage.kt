/*
 * Base for custom field usages tied to an agile board: removal does nothing, and the update and
 * access checks defer to the board when there is one.
 */
package jetbrains.youtrack.agile.plugin

import jetbrains.charisma.customfields.rest.CustomField
import jetbrains.charisma.customfields.rest.CustomFieldUsage
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.youtrack.agile.settings.Agile
import jetbrains.youtrack.core.security.Permission

abstract class CustomFieldAgileUsage(
    customField: CustomField? = null,
    open val agile: Agile? = null
) : CustomFieldUsage(customField) {

    open override fun remove() {
    }

    open override fun canUpdate(): Boolean = agile?.canUpdate() ?: true

    /**
     * Elvis binds tighter than ||, so without a board only the base check applies. With a board,
     * the user also needs access to the board or ADMIN_READ_APP.
     */
    override fun canAccess(): Boolean = super.canAccess() && (agile?.canAccess() ?: true || (loggedInUser hasPermission Permission.ADMIN_READ_APP))
}
