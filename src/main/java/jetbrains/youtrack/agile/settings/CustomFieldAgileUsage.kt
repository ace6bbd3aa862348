/*
 * Base for custom-field usages tied to an agile board: removal does nothing, and the update and
 * access checks defer to the board when one is set, treating a missing board as allowed.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.charisma.customfields.rest.CustomField
import jetbrains.charisma.customfields.rest.CustomFieldUsage
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.youtrack.core.security.Permission

abstract class CustomFieldAgileUsage(customField: CustomField? = null,
                                     open val agile: Agile? = null) : CustomFieldUsage(customField) {

    /**
     * Removal has no effect here, so removing such a usage leaves the board unchanged.
     */
    override fun remove() {

    }

    /**
     * With no board set, the elvis falls back to true, so a board-less usage is always updatable.
     */
    override fun canUpdate() = agile?.canUpdate() ?: true

    public override fun canAccess(): Boolean {
        // The parent's check must pass first, so board access or admin read permission can only
        // widen access within what the parent allows and never overrides its denial.
        if (!super.canAccess()) {
            return false
        }
        // Admins with read access may see usages on boards they can't access themselves
        return agile?.canAccess() ?: true ||
                loggedInUser.hasPermission(Permission.ADMIN_READ_APP)
    }
}
