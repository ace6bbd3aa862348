// Stand-in for the host: the REST resource of the logged-in user's issue drafts.
package jetbrains.charisma.persistent.issue

import jetbrains.charisma.main.gapStoreProvider
import jetbrains.charisma.persistence.user.draft.DraftsProvider
import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.gap.resource.components.SequenceGetter
import jetbrains.gap.resource.components.impl.entity.RootSequenceElementResource
import jetbrains.gap.resource.defaultSecurityFilter
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.mapping.SimpleTypeMapping
import jetbrains.youtrack.gaprest.db.resource.XodusRootEntitySequenceResource
import kotlinx.dnq.query.asSequence

/** The user's drafts: GET lists them, `{id}` is one of them. */
open class IssuesDraftResource : XodusRootEntitySequenceResource(gapStoreProvider, SimpleTypeMapping(XdIssue, Issue::class.java), defaultSecurityFilter) {
    override fun getAll(): Sequence<DatabaseEntity> = DraftsProvider(xdLoggedInUser).orderedDrafts.asSequence().map { typeMapping.wrap(it.entity) }
}

/** One draft: POST updates it from the body, DELETE deletes it. */
open class IssueDraftElementResource(element: DatabaseEntity, parent: SequenceGetter<DatabaseEntity>) : RootSequenceElementResource<DatabaseEntity>(element, parent)
