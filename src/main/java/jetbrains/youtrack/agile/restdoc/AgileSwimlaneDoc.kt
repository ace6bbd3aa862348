/*
 * Registers REST API documentation for the agile board's swimlane settings and swimlane value
 * entities. When called with a GapDocContainer, it builds one GapEntityDocRef per class, attaches
 * a description and flagged property entries, and appends each ref to the container's entity list.
 * Entries are added in a fixed order: the base settings, the attribute-based and issue-based
 * variants, then the three value types.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.agile.settings.AttributeBasedSwimlaneSettings
import jetbrains.youtrack.agile.settings.DatabaseAttributeValue
import jetbrains.youtrack.agile.settings.IssueBasedSwimlaneSettings
import jetbrains.youtrack.agile.settings.SwimlaneEntityAttributeValue
import jetbrains.youtrack.agile.settings.SwimlaneSettings
import jetbrains.youtrack.agile.settings.SwimlaneValue
import jetbrains.youtrack.gaprest.doc.model.GapDocContainer
import jetbrains.youtrack.gaprest.doc.model.GapEntityDocRef
import jetbrains.youtrack.gaprest.doc.model.p

/**
 * The object is itself a function of GapDocContainer, so it can be passed wherever a
 * (GapDocContainer) -> Unit callback is expected. Each call builds new GapEntityDocRef instances
 * and adds them to the container again.
 */
internal object AgileSwimlaneDoc : (GapDocContainer) -> Unit {
    override fun invoke(container: GapDocContainer) {
        // Inside apply, this is the ref being configured, which is what
        // container.entities.add(this) registers at the end of the block.
        GapEntityDocRef(SwimlaneSettings::class).apply {
            doc {
                "Base entity for different swimlane settings"
            }
            property(SwimlaneSettings::enabled) {
                primary { true }
                doc { "If false, board has no swimlanes and all cards are shown as uncategorized." }
            }
            container.entities.add(this)
        }

        GapEntityDocRef(AttributeBasedSwimlaneSettings::class).apply {
            doc {
                // Only this description is wrapped in p. Its string literal holds a newline and
                // the following indentation spaces as part of the text.
                p {
                    "Settings of swimlanes that are identified by the set of values in the selected field. \n                For example, you can set swimlanes to represent issues for each Assignee."
                }
            }
            property(AttributeBasedSwimlaneSettings::field) {
                primary { true }
                doc { "CustomField which values are used to identify swimlane." }
            }
            property(AttributeBasedSwimlaneSettings::values) {
                primary { true }
                doc { "Swimlanes that are visible on the Board." }
            }
            container.entities.add(this)
        }

        GapEntityDocRef(IssueBasedSwimlaneSettings::class).apply {
            doc {
                "Swimlane settings for the case, when each swimlane is represented by an issue and contains this issue's subtasks."
            }
            property(IssueBasedSwimlaneSettings::field) {
                primary { true }
                doc { "CustomField which values are used to identify swimlane." }
            }
            // defaultCardType is the only property flagged with default rather than primary.
            property(IssueBasedSwimlaneSettings::defaultCardType) {
                default { true }
                doc { "Value of a field that a card would have by default." }
            }
            property(IssueBasedSwimlaneSettings::values) {
                primary { true }
                doc { "When issue has one of this values, it becomes a swimlane on this board." }
            }
            container.entities.add(this)
        }

        GapEntityDocRef(SwimlaneValue::class).apply {
            doc {
                "Represents single swimlane in case of IssueBasedSwimlaneSettings."
            }
            property(SwimlaneValue::name) {
                primary { true }
                // SwimlaneValue::name is the only property in this object marked readOnly.
                readOnly { true }
                doc { "Name of a value." }
            }
            container.entities.add(this)
        }

        // Only a class description is registered here, with no property entries.
        GapEntityDocRef(DatabaseAttributeValue::class).apply {
            doc {
                "Represents string reference to the value."
            }
            container.entities.add(this)
        }

        GapEntityDocRef(SwimlaneEntityAttributeValue::class).apply {
            doc {
                "Represents a single swimlane in case of AttributeBasedSwimlaneSettings."
            }
            property(SwimlaneEntityAttributeValue::name) {
                primary { true }
                doc { "Name of the swimlane." }
            }
            // The doc text states that isResolved can be changed only on newly created values, but
            // nothing here enforces that.
            property(SwimlaneEntityAttributeValue::isResolved) {
                primary { true }
                doc {
                    "If true, issues in this swimlane are considered to be resolved. Can be updated only for newly created value."
                }
            }
            container.entities.add(this)
        }
    }

}
