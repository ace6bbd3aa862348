/*
 * Lists the five Scrum states with their localization keys. Only DONE and DUPLICATE pass true for
 * isResolved; the others keep the false default.
 */
package jetbrains.youtrack.agile.templates

import jetbrains.youtrack.api.l10n.IdBasedTranslatableEnum

enum class ScrumStates(override val localizationId: String, val isResolved: Boolean = false) : IdBasedTranslatableEnum {
    OPEN("youtrack.state.open"),
    IN_PROGRESS("youtrack.state.in_progress"),
    TO_VERIFY("youtrack.state.to_verify"),
    DONE("youtrack.state.done", true),
    DUPLICATE("youtrack.state.duplicate", true)
}
