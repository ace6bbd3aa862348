/*
 * Unbound reference to the visibleFor property, applicable to any Agile.
 */
package jetbrains.youtrack.agile.settings

val oldVisibilityVisibleForCopyProperty = Agile::visibleFor
