/*
 * Unbound reference to the swimlaneSettings property, applicable to any Agile.
 */
package jetbrains.youtrack.agile.settings

val updateFromSwimlaneSettingsProperty = Agile::swimlaneSettings
