/*
 * Fills in a method reference for deleting a sprint: the permission text, an id path segment that
 * yields the sprintId given at construction, the description and the sample.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapMethodDocRef

class DeleteSprintRef(private val sprintId: String) : (GapMethodDocRef) -> Unit {
  override fun invoke(ctx: GapMethodDocRef) {
    ctx.permissions(DeleteSprintPermissions)

    ctx.pathSegment("id") { sprintId }
    ctx.doc(DeleteSprintDescription)
    ctx.sample(DeleteSprintSample)
  }
}
