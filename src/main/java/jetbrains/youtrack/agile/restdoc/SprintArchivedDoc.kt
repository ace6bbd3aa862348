package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

/**
 * Fixed text only; nothing from the builder affects what is returned.
 */
private object SprintArchivedDoc : (GapDocStringBuilder) -> String {
    override fun invoke(p1: GapDocStringBuilder): String = "Indicates whether the sprint is archived."
}
