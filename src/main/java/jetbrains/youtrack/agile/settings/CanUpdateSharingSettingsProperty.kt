/*
 * Unbound reference to the updateSharingSettings property, applicable to any Agile.
 */
package jetbrains.youtrack.agile.settings

val canUpdateSharingSettingsProperty = Agile::updateSharingSettings
