/*
 * Moves unresolved issues from one sprint into another. The issue list is captured once at
 * construction. drop and take slice it into new streams that share the same source, target, user
 * and permission cache. move or moveSilently then adds each remaining issue to the target sprint
 * when the target's agile allows the change.
 */
package jetbrains.youtrack.agile.sprint

import jetbrains.charisma.persistent.getLoggedInUser
import jetbrains.exodus.database.TransientEntity
import jetbrains.youtrack.agile.persistence.addIssue
import jetbrains.youtrack.core.persistent.issue.XdIssue

import kotlinx.dnq.query.asSequence

import mu.KLogging

/**
 * The default issue list is copied with toList, so the stream keeps the issues that were
 * unresolved when it was built.
 */
internal class IssuesStream(val source: Sprint,
                            val target: Sprint,
                            val user: TransientEntity = getLoggedInUser(),
                            val permissionCache: MutableMap<String, Boolean> = LinkedHashMap(),
                            val issues: Iterable<XdIssue> = source.unresolvedIssues().asSequence().toList()) {
    /**
     * Chaining works on the captured list, for example drop(2).take(3) keeps the third to fifth
     * issues.
     */
    fun drop(num: Int): IssuesStream {
        return IssuesStream(source, target, user, permissionCache, issues.drop(num))
    }

    fun take(num: Int): IssuesStream {
        return IssuesStream(source, target, user, permissionCache, issues.take(num))
    }

    fun move() {
        issues.forEach(::move)
    }

    /**
     * Unlike move, a failure on one issue is logged and the loop goes on with the next issue.
     */
    fun moveSilently() {
        issues.forEach {
            try {
                move(it)
            } catch (e: Throwable) {
                logger.error(e) { "Problems moving issue to next sprint ${it.idReadable} to sprint ${target.name}" }
            }
        }
    }

    /**
     * Issues the target agile refuses are skipped without any error; the target sprint must have
     * an agile, or this throws.
     */
    private fun move(item: XdIssue) {
        val agile = target.agile!!
        if (agile.xdEntity.canChangeIssueSprint(item)) {
            target.xdEntity.addIssue(item)
        }
    }

    companion object : KLogging()
}
