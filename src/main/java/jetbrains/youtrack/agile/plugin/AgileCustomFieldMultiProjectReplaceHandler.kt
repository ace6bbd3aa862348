/*
 * Redirects agile board references from one custom field prototype to another when the field is
 * replaced in a chosen set of projects. A board qualifies if any of its projects is in that set.
 * The state and time prototypes, the field-based color coding, both kinds of swimlane settings,
 * the sprint sync field and every card field are each checked in a separate pass. Only references
 * equal to the old prototype are rewritten.
 */
package jetbrains.youtrack.agile.plugin

import jetbrains.charisma.customfields.common.CustomFieldMultiProjectReplaceHandler
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.card.XdCardField
import jetbrains.youtrack.agile.persistence.color.XdFieldBasedColorCoding
import jetbrains.youtrack.agile.persistence.swimlane.XdAttributeBasedSwimlaneSettings
import jetbrains.youtrack.agile.persistence.swimlane.XdIssueBasedSwimlaneSettings
import jetbrains.youtrack.core.persistent.issue.XdProject
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.toList
import org.springframework.stereotype.Component

@Component
class AgileCustomFieldMultiProjectReplaceHandler: CustomFieldMultiProjectReplaceHandler {
    override fun handleReplace(from: XdCustomFieldPrototype, to: XdCustomFieldPrototype, projects: Iterable<XdProject>) {
        // Converted to a set so the per-board membership test is a hash lookup, and the projects
        // are read only once.
        val projectsSet = projects.toSet()

        // The sequence is lazy, so each of the seven passes re-reads all boards and re-applies
        // this filter. Example: with chosen set {P2}, a board on P1 and P2 qualifies, while a
        // board only on P3 is skipped.
        val agilesInChosenProjects = XdAgile.all().asSequence()
                .filter { agile -> agile.projects.asSequence().any { it in projectsSet } }

        // 1. agile.statePrototype
        agilesInChosenProjects
                .filter { it.statePrototype == from }
                .forEach { it.statePrototype = to }

        // 2. agile.timePrototype
        agilesInChosenProjects
                .filter { it.timePrototype == from }
                .forEach { it.timePrototype = to }

        // 3. agile.colorCoding
        agilesInChosenProjects
                .map { it.colorCoding }
                .filterIsInstance<XdFieldBasedColorCoding>()
                .filter { it.prototype == from }
                .forEach { it.prototype = to }

        // 4. attribute based swimlane settings field
        agilesInChosenProjects
                .map { it.swimlaneSettings }
                .filterIsInstance<XdAttributeBasedSwimlaneSettings>()
                .filter { it.field == from }
                .forEach { it.field = to }

        // 5. issue based swimlane settings field
        agilesInChosenProjects
            .map { it.swimlaneSettings }
            .filterIsInstance<XdIssueBasedSwimlaneSettings>()
            .filter { it.field == from }
            .forEach { it.field = to }

        // 6. agile.sprintSyncField
        agilesInChosenProjects
                .filter { it.sprintSyncField == from }
                .forEach { it.sprintSyncField = to }

        // 7. card fields
        agilesInChosenProjects
                .map { it.cardSettings }
                .filterNotNull()
                .map { it.fields.toList() }
                .flatten()
                .forEach { it: XdCardField ->
                    if (it.field == from) {
                        // Each board's card fields are copied into a list before this loop, so
                        // reassigning a field happens while iterating that copy.
                        it.field = to
                    }
                }
    }
}
