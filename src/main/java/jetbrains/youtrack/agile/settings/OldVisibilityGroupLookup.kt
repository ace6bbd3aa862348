/*
 * Returns null when visibleFor is null, otherwise resolves it through UserGroup.findSecured.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.charisma.persistent.security.UserGroup

object OldVisibilityGroupLookup : (Agile) -> UserGroup?{
    override fun invoke(agile: Agile): UserGroup? = agile.visibleFor?.let { UserGroup.findSecured(it) }
}
