/*
 * Returns fixed doc text for the sprint start date, given as a timestamp.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

private object SprintStartDateDoc : (GapDocStringBuilder) -> String {
    override fun invoke(doc: GapDocStringBuilder): String = "The start date of the sprint as a timestamp."
}
