/*
 * Unbound reference to the columnSettings property, applicable to any Agile.
 */
package jetbrains.youtrack.agile.settings

val updateFromColumnSettingsProperty = Agile::columnSettings
