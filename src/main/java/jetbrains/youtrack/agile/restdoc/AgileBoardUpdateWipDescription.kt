/*
 * Supplies the prose intro for the sample that sets WIP limits on two board columns.
 */
package jetbrains.youtrack.agile.restdoc

fun agileBoardUpdateWipDescription() = "Let's set WIP limit for \"In Progress\" and \"Fixed\" columns of a board."
