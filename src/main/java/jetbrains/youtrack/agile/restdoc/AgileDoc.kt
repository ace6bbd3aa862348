/*
 * Returns a fixed description of an agile board, ignoring the passed doc builder.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

internal object AgileDoc : Function1<GapDocStringBuilder, String> {
    override operator fun invoke(doc: GapDocStringBuilder): String = "Represents an agile board configuration."
}
