/*
 * Returns fixed doc text for the flag that tells whether a sprint is archived.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

private object SprintArchivedDoc : (GapDocStringBuilder) -> String {
    override fun invoke(doc: GapDocStringBuilder): String = "Indicates whether the sprint is archived."
}
