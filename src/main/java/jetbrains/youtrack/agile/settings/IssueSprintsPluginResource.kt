/*
 * Exposes an issue's sprints as its "sprints" sub-resource. Invoking it returns a SequenceGetter
 * whose getAll asks the issue boards provider for the issue's sprints on each call and wraps every
 * raw entity as a REST Sprint. Each element is then served as a single value with sub-resources.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.plugin.PluginResource
import jetbrains.charisma.plugins.IssueBoardsProvider
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.SequenceGetter
import jetbrains.gap.resource.components.impl.delegate.SingleValueWithSubResources
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.agile.sprint.Sprint
import jetbrains.youtrack.gaprest.db.XodusDatabase

open class IssueSprintsPluginResource : PluginResource<Issue> {
    public override val path: String = "sprints"
    /**
     * Looked up from the service locator on every access instead of being stored, so each read
     * gets whichever bean is registered at that moment.
     */
    val issueBoardsProvider: IssueBoardsProvider
        get() = ServiceLocator.getBean("issueBoardsProvider") as IssueBoardsProvider

    public override fun invoke(item: Issue): Any {
        return object : SequenceGetter<Sprint> {
            override fun getElementResource(element: Sprint): Any {
                return SingleValueWithSubResources(element as Entity)
            }

            override fun getAll(): Sequence<Sprint> {
                // The REST issue's entity is cast to the raw Xodus entity type that the provider
                // expects.
                val issueSprints = issueBoardsProvider.getIssueSprints((item.entity as jetbrains.exodus.entitystore.Entity))
                return issueSprints.asSequence().map({ XodusDatabase.wrap(Sprint::class.java, it) })
            }
        }
    }
}
