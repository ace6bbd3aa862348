/*
 * Spring component for the SPRINT event category. It accepts entity events whose member name
 * begins with "_sprints", wraps them in SprintProxyEvent and turns them into SprintActivityItem
 * objects. getField takes the filter field from the agile of the root event.
 */
package jetbrains.youtrack.agile.sprint.event

import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.sprint.parser.findFilterField
import jetbrains.youtrack.api.events.AbstractEventCategory
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.rest.RestPublic
import jetbrains.youtrack.event.category.EntityEventCategoryMixin
import jetbrains.youtrack.event.category.issue.IssueCategoryMixin
import kotlinx.dnq.toXd
import org.springframework.stereotype.Component

@Component
@RestPublic
class SprintCategory : AbstractEventCategory("SPRINT"), IssueCategoryMixin, EntityEventCategoryMixin {
    override fun match(e: Event): Boolean =
        super<EntityEventCategoryMixin>.match(e) && e.memberName?.startsWith("_sprints") ?: false

    override fun createProxyEvent(e: Event): Event = SprintProxyEvent(e, this)

    override fun getField(event: Event): IField? {
        // walk up to the root event
        var ancestor: Event = event
        while (true) {
            ancestor = ancestor.parent ?: break
        }
        // A field is returned only when the root is a SprintEvent with a non-null agile; every
        // other case gives null.
        val xdAgile = (ancestor as? SprintEvent)?.agile?.toXd<XdAgile>()
        if (xdAgile != null) {
            return xdAgile.findFilterField()
        }
        return null
    }

    override fun createActivity(e: Event): SprintActivityItem = SprintActivityItem(e)
}
