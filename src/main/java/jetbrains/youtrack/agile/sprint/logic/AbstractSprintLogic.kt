/*
 * Picks the current sprint among the board's unarchived sprints. Also fills in the context-free
 * getIssues and matchesIssue with a context built from the board's projects.
 */
package jetbrains.youtrack.agile.sprint.logic

import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.context.Context
import jetbrains.youtrack.core.persistent.issue.XdIssue
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.query
import kotlinx.dnq.query.ne

/**
 * What every sprint logic shares: the current sprint, and the calls without a context.
 */
abstract class AbstractSprintLogic(override val agile: XdAgile) : SprintLogic {
    override val currentSprint: XdSprint?
        get() {
            val open = agile.sprints.query(XdSprint::archived ne true).asSequence().toList()
            val now = System.currentTimeMillis()
            // A missing start counts as never started, and a missing finish as already over. With
            // open sprints A (1 to 10) and B (from 5, no finish), now 7 picks A as running; now 12
            // picks B as the latest started.
            return open.firstOrNull { (it.start ?: Long.MAX_VALUE) <= now && now <= (it.finish ?: Long.MIN_VALUE) }
                ?: open.filter { (it.start ?: Long.MAX_VALUE) <= now }.maxByOrNull { it.start!! }
                ?: open.firstOrNull()
        }

    override fun getIssues(sprint: XdSprint): XdQuery<XdIssue> = getIssues(sprint, Context(projects = agile.projects.toList()))

    override fun matchesIssue(sprint: XdSprint, issue: XdIssue): Boolean = matchesIssue(sprint, issue, Context(projects = agile.projects.toList()))
}
