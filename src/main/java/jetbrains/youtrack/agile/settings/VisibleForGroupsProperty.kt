/*
 * Unbound reference to the visibleForGroups property, applicable to any XdAgile.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.youtrack.agile.persistence.XdAgile

val visibleForGroupsProperty = XdAgile::visibleForGroups
