// Stand-in for the host: an issue's activity stream, made of its recorded link changes by the category beans.
package jetbrains.youtrack.host

import jetbrains.charisma.event.InMemoryEventType
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.events.AbstractEventCategory
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.event.category.issue.IssueCategoryMixin
import jetbrains.youtrack.event.persistent.XdAbstractEvent
import jetbrains.youtrack.event.rollback.NonPropertyEvent
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.toXd

object HostActivity {
    /**
     * The activity items of [issue], oldest first: for each recorded link change and each issue category with the
     * id [categoryId] (every one when null) that matches it, `createActivity(createProxyEvent(change))`.
     */
    fun activities(issue: Entity, categoryId: String?): List<Any> = transactional {
        val categories = ServiceLocator.context!!.getBeansOfType(AbstractEventCategory::class.java).values
            .filter { it is IssueCategoryMixin && (categoryId == null || it.id == categoryId) }
        XdAbstractEvent.query(XdAbstractEvent::target eq issue.toXd<XdIssue>()).asSequence()
            .filter { it.type == InMemoryEventType.MODIFY_LINK.name }
            .sortedBy { it.entityId.localId }
            .flatMap { recorded ->
                val event = NonPropertyEvent(recorded)
                categories.filter { it.match(event) }.map { it.createActivity(it.createProxyEvent(event)) }
            }.toList()
    }
}
