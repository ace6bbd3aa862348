/*
 * Returns fixed doc text for the board flag that lets one card sit on several sprints.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

private object MultipleSprintsDoc : (GapDocStringBuilder) -> String {
    override fun invoke(doc: GapDocStringBuilder): String = "If true, cards can be present on several sprints of this board."
}
