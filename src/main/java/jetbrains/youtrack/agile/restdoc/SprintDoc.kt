/*
 * Returns fixed doc text describing the sprint entity as tied to a board and drawing issues from
 * projects.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

private object SprintDoc : (GapDocStringBuilder) -> String {
    override fun invoke(doc: GapDocStringBuilder): String = "Represents a sprint that is associated with an agile board. Each sprint can include issues from one or more projects."
}
