/*
 * Unbound reference to the visibleForProjectBased property, applicable to any XdAgile.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.youtrack.agile.persistence.XdAgile

val visibleForProjectBasedProperty = XdAgile::visibleForProjectBased
