/*
 * Represents one parsed sprint that can be offered as a suggestion and can produce a
 * SprintCommandExecutor. Its name is the sprint name, and its archived flag is read once at
 * construction. canCreateExecutor allows a command only when the field is a BoardSprintField whose
 * board is readable and has sprints enabled. The board must also contain this sprint, the sprint
 * must not be archived, and every selected project must satisfy the board's project check. create
 * wraps the sprint and command type without repeating these checks.
 */
package jetbrains.youtrack.agile.persistence.parser

import jetbrains.charisma.keyword.prefixTrees
import jetbrains.charisma.parser.filter.EntityFieldValue
import jetbrains.charisma.parser.filter.findKeyWord
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.api.commands.ICommandExecutor
import jetbrains.youtrack.api.commands.ICommandExecutorFactory
import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.api.context.IContext
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.core.security.Operation

import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.contains

class SprintFieldValue(sprint: XdSprint, matchingStart: Int) : EntityFieldValue<XdSprint>(
        sprint,
        sprint.name,
        localizer.localizedMsgInServerLocale("SprintFieldValue.Sprints"),
        matchingStart
), ICommandExecutorFactory {

    companion object {
        /**
         * Returns the value already registered in the sprint tree under this sprint's name and
         * entity, or null if there is none.
         */
        fun findKeyWord(value: XdSprint): IFieldValue<*>? =
                prefixTrees.findKeyWord(SprintFieldValue::class.java, value.name, sprintTreeKey, value)
    }

    /**
     * This is captured once, so a sprint archived later still counts as unarchived for this
     * instance in shouldSuggest.
     */
    private val archived = sprint.archived

    override fun shouldSuggest(): Boolean = super.shouldSuggest() && !archived

    override fun getAloneField(): IField? = sprintFieldType.aloneField

    override fun canCreateExecutor(context: IContext,
                                   commandType: PredefinedCommandType?,
                                   field: IField?,
                                   isSuggest: Boolean): Boolean {
        if (field is BoardSprintField) {
            val agile = field.agile
            if (agile.isAccessible(Operation.READ) && agile.disableSprints.not()) {
                // The sprint is looked up among the board's own sprints. If it is found, its
                // archived state and the project check decide the result; if it is not found, the
                // result is false.
                return agile.sprints.asSequence().firstOrNull { it == fieldValue }.let {
                    if (it != null) {
                        val projects = agile.projects
                        // This uses the sprint's current archived flag rather than the value
                        // cached at construction.
                        return it.archived.not() &&
                                context.allSelectedProjects { projects.contains(it) }
                    }
                    false
                }
            }
        }

        return false
    }

    override fun create(commandList: ICommandList,
                        commandType: PredefinedCommandType?,
                        field: IField?,
                        ctx: IContext): ICommandExecutor? {
        // commandList, field and ctx are ignored; the executor needs only the sprint and the
        // command type, which may be null.
        return SprintCommandExecutor(fieldValue, commandType)
    }

}
