/*
 * Lazily adapts a sequence of XdIssue to Issue resources: each call to next() reads one source
 * element and wraps its entity, with no filtering or buffering.
 */
package jetbrains.youtrack.agile.sprint

import jetbrains.charisma.persistent.Issue
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.gaprest.db.XodusDatabase

class DraftSwimlaneIterable(private val source: Iterable<XdIssue>) : Iterable<Issue> {

    override fun iterator(): Iterator<Issue> {
        return object : Iterator<Issue> {

            private val itr = source.iterator()

            override fun hasNext(): Boolean {
                return itr.hasNext()
            }

            override fun next(): Issue {
                return XodusDatabase.wrap(Issue::class.java, itr.next().entity)
            }
        }
    }
}
