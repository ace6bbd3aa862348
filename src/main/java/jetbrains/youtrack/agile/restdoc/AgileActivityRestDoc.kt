/*
 * Builds REST documentation for sprint activity items by passing a builder block to the
 * documentation container, with an entity description plus typed or read-only property entries.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.charisma.persistent.Issue
import jetbrains.youtrack.agile.sprint.event.SprintActivityItem
import jetbrains.youtrack.gaprest.doc.model.GapDocContainer

class AgileActivityRestDoc : GapDocContainer({
    entity<SprintActivityItem> {
        doc { "Represents a change in the issue when it was added to or removed from an agile board sprint." }

        // The target's documented return type is set to Issue.
        property(SprintActivityItem::target) {
            returnType { Issue::class }
        }

        property(SprintActivityItem::removed) {
            doc { "List of sprints the issue was removed from." }
            // Both sprint lists are flagged read-only in the documentation.
            readOnly { true }
        }

        property(SprintActivityItem::added) {
            doc { "List of sprints the issue was added to." }
            readOnly { true }
        }

    }
})
