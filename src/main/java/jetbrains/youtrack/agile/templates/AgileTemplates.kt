package jetbrains.youtrack.agile.templates

/**
 * The board templates, by name.
 */
object AgileTemplates {
    val templates: List<AgileTemplate> = listOf(ScrumAgileTemplate, KanbanAgileTemplate, VersionBasedAgileTemplate, CustomAgileTemplate)
}
