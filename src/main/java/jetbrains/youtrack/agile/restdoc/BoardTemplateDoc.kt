/*
 * Returns fixed doc text listing the five board template names; it is internal so
 * BoardTemplateParameter in another file can reference it.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

internal object BoardTemplateDoc : (GapDocStringBuilder) -> String {
    override fun invoke(doc: GapDocStringBuilder): String = "The name of the board template that should be used. Possible values: <code>kanban</code>, <code>scrum</code>, <code>version</code>, <code>custom</code>, <code>personal</code>."
}
