/*
 * Unbound reference to the id property, applicable to any SwimlaneSettings.
 */
package jetbrains.youtrack.agile.settings

val updateFromSwimlaneIdProperty = SwimlaneSettings::id
