/*
 * Kanban stages in board order, each with its localization id; only DONE counts as resolved.
 */
package jetbrains.youtrack.agile.templates

import jetbrains.youtrack.api.l10n.IdBasedTranslatableEnum

/**
 * isResolved defaults to false unless a constant passes true.
 */
enum class KanbanStages(override val localizationId: String, val isResolved: Boolean = false) : IdBasedTranslatableEnum {
    BACKLOG("youtrack.state.backlog"),
    DEVELOP("youtrack.state.develop"),
    REVIEW("youtrack.state.review"),
    TEST("youtrack.state.test"),
    STAGING("youtrack.state.staging"),
    DONE("youtrack.state.done", true),
}
