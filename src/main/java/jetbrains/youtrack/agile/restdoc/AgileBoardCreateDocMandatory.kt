/*
 * Supplies the create-board note, written with inline markup tags, that name and projects must be
 * given.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

fun agileBoardCreateDocMandatory(p: GapDocStringBuilder) = "<emphasis>Mandatory attributes:</emphasis> <code>name</code> and <code>projects</code>."
