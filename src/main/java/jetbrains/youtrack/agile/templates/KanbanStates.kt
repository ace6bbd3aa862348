/*
 * Two kanban states, each with a localization id and a color index that is copied into its bundle
 * value.
 */
package jetbrains.youtrack.agile.templates

import jetbrains.youtrack.api.l10n.IdBasedTranslatableEnum

enum class KanbanStates(override val localizationId: String, val colorIndex: Int) : IdBasedTranslatableEnum {
    BLOCKED("youtrack.state.blocked", 19),
    READY_TO_PULL("youtrack.state.ready_to_pull", 16),
}
