/*
 * Returns fixed description text for the flag that hides the orphans swimlane, ignoring the
 * builder argument.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

internal object AgileHideOrphansSwimlaneDoc : Function1<GapDocStringBuilder, String> {
    override operator fun invoke(doc: GapDocStringBuilder): String = "When true, the orphans swimlane is not displayed on the board."
}
