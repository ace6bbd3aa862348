/*
 * Lists the four Scrum issue types, each tied to a localization key used when bundle elements are
 * created.
 */
package jetbrains.youtrack.agile.templates

import jetbrains.youtrack.api.l10n.IdBasedTranslatableEnum

enum class ScrumTypes(override val localizationId: String) : IdBasedTranslatableEnum {
    BUG("youtrack.type.bug"),
    EPIC("youtrack.type.epic"),
    USER_STORY("youtrack.type.user_story"),
    TASK("youtrack.type.task")
}
