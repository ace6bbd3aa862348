/*
 * Exposes an issue's sprints as its "sprints" sub-resource. invoke returns a getter that, on each
 * getAll call, asks the issue boards provider for the sprints on readable boards and wraps each as
 * a Sprint REST object. Each element is then served as a single value with its own sub-resources.
 */
package jetbrains.youtrack.agile.plugin

import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.plugin.PluginResource
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.SequenceGetter
import jetbrains.gap.resource.components.impl.delegate.SingleValueWithSubResources
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.agile.sprint.Sprint
import jetbrains.youtrack.gaprest.db.XodusDatabase
import org.springframework.stereotype.Component

@Component
class IssueSprintsPluginResource : PluginResource<Issue> {
    override val path: String = "sprints"

    /**
     * Looked up by bean name on every access, so the name must match the one on the
     * IssueBoardsProvider service annotation.
     */
    val issueBoardsProvider: IssueBoardsProvider
        get() = ServiceLocator.getBean("issueBoardsProvider") as IssueBoardsProvider

    override fun invoke(item: Issue): Any {
        return object : SequenceGetter<Sprint> {

            override fun getElementResource(element: Sprint): Any {
                // Relies on the Sprint wrappers made in getAll also being Entity instances;
                // otherwise the cast throws.
                return SingleValueWithSubResources(element as Entity)
            }

            override fun getAll(): Sequence<Sprint> {
                val issueSprints = issueBoardsProvider.getIssueSprints(item.xdEntity)
                return issueSprints.asSequence()
                        .map { XodusDatabase.wrap(Sprint::class.java, it.entity) }
            }
        }
    }
}
