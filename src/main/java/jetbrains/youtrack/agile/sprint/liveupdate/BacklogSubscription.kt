/*
 * A backlog subscription is an issue-list subscription bound to one sprint and described by that
 * sprint's string form.
 */
package jetbrains.youtrack.agile.sprint.liveupdate

import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.event.liveupdate.IssuesListSubscription

interface BacklogSubscription : IssuesListSubscription {
    val sprint: XdSprint

    override fun getDescription(): String {
        return sprint.toString()
    }
}
