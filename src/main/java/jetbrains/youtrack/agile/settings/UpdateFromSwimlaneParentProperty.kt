/*
 * Unbound reference to the parent property, applicable to any SwimlaneSettings.
 */
package jetbrains.youtrack.agile.settings

val updateFromSwimlaneParentProperty = SwimlaneSettings::parent
