package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

/**
 * The builder argument is unused; this long sentence is returned unchanged.
 */
private object MoveUnresolvedDoc : (GapDocStringBuilder) -> String {
    override fun invoke(p1: GapDocStringBuilder): String = "If you provide this attribute when you create a new sprint, then all unresolved issues from this sprint will be moved to the newly created sprint."
}
