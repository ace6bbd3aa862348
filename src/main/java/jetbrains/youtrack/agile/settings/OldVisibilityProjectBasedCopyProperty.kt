/*
 * Unbound reference to the visibleForProjectBased property, applicable to any Agile.
 */
package jetbrains.youtrack.agile.settings

val oldVisibilityProjectBasedCopyProperty = Agile::visibleForProjectBased
