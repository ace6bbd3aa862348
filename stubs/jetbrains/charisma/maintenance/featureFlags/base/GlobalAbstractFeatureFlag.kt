// Stand-in for the host: a feature that an administrator can switch on or off.
package jetbrains.charisma.maintenance.featureFlags.base

abstract class GlobalAbstractFeatureFlag(val id: String, val defaultValue: Boolean) {
    @Volatile
    var isEnabled = defaultValue

    open fun isInternal(): Boolean = false
    open fun canBeSwitchedOff(): Boolean = true
    open fun getDisplayedName(): String = id
    open fun getDescription(): String = ""
}
