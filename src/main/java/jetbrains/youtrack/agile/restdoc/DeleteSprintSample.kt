/*
 * Points the deletion sample at DeleteSprintSampleUri through its uri call and sets nothing else.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapSampleCommunication

object DeleteSprintSample : (GapSampleCommunication) -> Unit {
  override fun invoke(ctx: GapSampleCommunication) {
    ctx.uri(DeleteSprintSampleUri)
  }
}
