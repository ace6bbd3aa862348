/*
 * Unbound reference to the readSharingSettings property, applicable to any Agile.
 */
package jetbrains.youtrack.agile.settings

val canUpdateReadSharingSettingsProperty = Agile::readSharingSettings
