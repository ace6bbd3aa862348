/*
 * Feeds the create-sprint description and then the mandatory-attribute note to the builder through
 * two p calls, in that order.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder
import jetbrains.youtrack.gaprest.doc.model.p

object CreateSprintDetails : (GapDocStringBuilder) -> Unit {
  override fun invoke(ctx: GapDocStringBuilder) {
    ctx.p(CreateSprintDescription)
    ctx.p(CreateSprintMandatoryAttributes)
  }
}
