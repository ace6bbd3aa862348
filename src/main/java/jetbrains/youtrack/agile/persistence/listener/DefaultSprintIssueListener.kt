package jetbrains.youtrack.agile.persistence.listener

import jetbrains.youtrack.agile.persistence.addIssue
import jetbrains.youtrack.agile.settings.agileCache
import jetbrains.youtrack.core.persistent.issue.XdIssue
import kotlinx.dnq.XdEntityType
import org.springframework.stereotype.Service

@Service
class DefaultSprintIssueListener : AgileEntityListener<XdIssue> {
    override val entityType: XdEntityType<XdIssue> get() = XdIssue

    // A new issue joins the default sprint of each board of its project
    override fun addedSyncBeforeConstraints(added: XdIssue) {
        agileCache.getDefaultSprints(added.project).forEach { sprint -> sprint.addIssue(added) }
    }
}
