/*
 * Supplies the permission note for reading a board, stating that read access is required.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

fun agileBoardReadPermissionsDoc(permissions: GapDocStringBuilder) = "The user must have permissions to read the board."
