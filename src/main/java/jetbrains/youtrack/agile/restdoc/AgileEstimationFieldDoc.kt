/*
 * Supplies fixed description text for a board's estimation field; the builder argument is never
 * read.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

internal object AgileEstimationFieldDoc : Function1<GapDocStringBuilder, String> {
    override operator fun invoke(doc: GapDocStringBuilder): String = "A custom field that is used as the estimation field for the board."
}
