/*
 * Supplies the one-sentence description for the update-board-settings method documentation.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

fun agileBoardUpdateDoc(doc: GapDocStringBuilder) = "Update settings of the specific agile board."
