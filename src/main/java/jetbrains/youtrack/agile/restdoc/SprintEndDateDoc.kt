/*
 * Returns fixed doc text for the sprint end date, given as a timestamp.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

private object SprintEndDateDoc : (GapDocStringBuilder) -> String {
    override fun invoke(doc: GapDocStringBuilder): String = "The end date of the sprint as a timestamp."
}
