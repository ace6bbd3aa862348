/*
 * Returns fixed text naming the user group allowed to update board settings, ignoring the builder
 * argument.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

internal object AgileUpdateableByDoc : Function1<GapDocStringBuilder, String> {
    override operator fun invoke(doc: GapDocStringBuilder): String = "Group of users who can update board settings."
}
