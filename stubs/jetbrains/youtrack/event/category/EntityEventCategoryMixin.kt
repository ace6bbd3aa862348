// Stand-in for the host: a category of link changes (entities added to or removed from a link).
package jetbrains.youtrack.event.category

import jetbrains.youtrack.api.events.Event

interface EntityEventCategoryMixin {
    fun match(e: Event): Boolean = e.addedLinks.any() || e.removedLinks.any()
}
