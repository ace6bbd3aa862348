/*
 * Gives the sample read-board request URI, where the fields query parameter picks which board
 * settings the response holds.
 */
package jetbrains.youtrack.agile.restdoc

fun agileBoardReadSampleUri(): String {
  // Nested parentheses pick sub-fields, so owner(id,name,login) returns only those three owner
  // attributes.
  return "https://example.myjetbrains.com/youtrack/api/agiles/108-4?fields=id,name,owner(id,name,login),projects(id,name),sprints(id,name),visibleFor(name,id),visibleForProjectBased,updateableBy(id,name),updateableByProjectBased,hideOrphansSwimlane,orphansAtTheTop,currentSprint(id,name),columnSettings(field(id,name),columns(presentation,isResolved,fieldValues(id,name)))"
}
