/*
 * Unbound reference to the visibleForUsers property, applicable to any XdAgile.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.youtrack.agile.persistence.XdAgile

val visibleForUsersProperty = XdAgile::visibleForUsers
