/*
 * Binds the given board ID to the id path segment, then attaches the delete-board doc text and
 * sample.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapMethodDocRef

fun agileBoardDeleteRef(agileId: String, ref: GapMethodDocRef) {
  ref.pathSegment("id") { agileId }
  ref.doc(::agileBoardDeleteDoc)
  ref.sample(::agileBoardDeleteSample)
}
