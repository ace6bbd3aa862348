/*
 * Supplies the one-sentence description for the delete-board method documentation.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

fun agileBoardDeleteDoc(doc: GapDocStringBuilder) = "Delete an agile board with the specific ID."
