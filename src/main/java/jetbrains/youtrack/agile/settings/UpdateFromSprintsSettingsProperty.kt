/*
 * Unbound reference to the sprintsSettings property, applicable to any Agile.
 */
package jetbrains.youtrack.agile.settings

val updateFromSprintsSettingsProperty = Agile::sprintsSettings
