/*
 * Builds the create-board documentation as two paragraphs, with the summary first and the
 * mandatory-attributes note second.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder
import jetbrains.youtrack.gaprest.doc.model.p

fun agileBoardCreateDoc(doc: GapDocStringBuilder) {
  doc.p(::agileBoardCreateDocSummary)
  doc.p(::agileBoardCreateDocMandatory)
}
