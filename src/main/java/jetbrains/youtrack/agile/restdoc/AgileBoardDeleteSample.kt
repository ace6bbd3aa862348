/*
 * Builds the delete-board sample exchange from its request URI alone.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapSampleCommunication

fun agileBoardDeleteSample(example: GapSampleCommunication) {
  example.uri(::agileBoardDeleteSampleUri)
}
