package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

/**
 * Fixed text only; nothing from the builder changes the result.
 */
private object SprintStartDateDoc : (GapDocStringBuilder) -> String {
    override fun invoke(p1: GapDocStringBuilder): String = "The start date of the sprint as a timestamp."
}
