/*
 * Supplies the permission note for updating a board, stating that update access is required.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

fun agileBoardUpdatePermissionsDoc(permissions: GapDocStringBuilder) = "The user must have permissions to update the board."
