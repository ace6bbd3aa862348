/*
 * Builds sprint URLs as prefix/agiles/agileId/sprintId; sprintUrl uses the request context path
 * during request processing, otherwise, like absoluteSprintUrl, the notifications base URL.
 */
package jetbrains.youtrack.agile.sprint

import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.core.persistent.XdNotificationsConfig
import webr.framework.controller.BaseApplication

val XdSprint.sprintUrl: String get() = getSprintUrl(true)

val XdSprint.absoluteSprintUrl: String get() = getSprintUrl(false)

private fun XdSprint.getSprintUrl(ctx: Boolean): String {
    val prefix = if (ctx && BaseApplication.isInsideRequestProcessing()) BaseApplication.getRequest().contextPath else XdNotificationsConfig.get().baseUrl
    return "$prefix/agiles/${agile.entityId.toString()}/${entityId.toString()}"
}
