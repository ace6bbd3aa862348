/*
 * Supplies fixed introductory text for the agile boards REST resource, the same for any builder
 * passed.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

private object AgileResourceDoc : (GapDocStringBuilder) -> String {
    override fun invoke(doc: GapDocStringBuilder): String = "This resource lets you work with agile boards in YouTrack using the REST API."
}
