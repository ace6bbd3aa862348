// Stand-in for the host: the REST resources of the logged-in user's issue drafts.
package jetbrains.charisma.persistent.issue

import jetbrains.charisma.persistence.user.draft.DraftsProvider
import jetbrains.charisma.persistent.asIssue
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.gap.resource.components.SequenceGetter
import jetbrains.gap.resource.components.impl.entity.RootSequenceElementResource
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlinx.dnq.query.asSequence

/** The user's drafts: GET lists them, `{id}` is one of them. */
open class IssuesDraftResource : SequenceGetter<DatabaseEntity> {
    override fun getAll(): Sequence<DatabaseEntity> = DraftsProvider(xdLoggedInUser).orderedDrafts.asSequence().map { it.entity.asIssue }

    override fun getElementResource(element: DatabaseEntity): Any = IssueDraftElementResource(element, this)
}

/** One draft: GET reads it, POST updates it from the body ([doApply]). */
open class IssueDraftElementResource(element: DatabaseEntity, parent: IssuesDraftResource) :
    RootSequenceElementResource<DatabaseEntity>(element, parent)
