/*
 * Supplies the one-sentence summary used as the first create-board documentation paragraph.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

fun agileBoardCreateDocSummary(p: GapDocStringBuilder) = "Create a new agile board."
