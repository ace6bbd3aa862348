// Stand-in for the host: a user's issue drafts.
package jetbrains.charisma.persistence.user.draft

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.query.sortedBy

class DraftsProvider(private val user: XdUser) {
    /** The user's drafts, newest first. */
    val orderedDrafts: XdQuery<XdIssue> get() = XdIssue.query(XdIssue::draftOwner eq user).sortedBy(XdIssue::created, false)

    /** A new draft in the project. */
    fun getNewDraft(project: XdProject): Entity = XdIssue.new {
        this.project = project
        draftOwner = user
        reporter = user
        created = System.currentTimeMillis()
    }.entity

    /** The project of the issue the user reported last. */
    val lastCreatedIssueProject: XdProject?
        get() = XdIssue.query(XdIssue::reporter eq user).asSequence().filter { it.isReported }.maxByOrNull { it.created }?.project

    /** The project of the user's own folder; the stand-in has none. */
    val userFolderProject: XdProject? get() = null
}
