/*
 * Unbound reference to the updateSharingSettings property, applicable to any Agile.
 */
package jetbrains.youtrack.agile.settings

val updateFromSharingSettingsProperty = Agile::updateSharingSettings
