/*
 * Gives the sample update-board request URI, whose fields ask for column settings that include
 * each column's wipLimit min and max.
 */
package jetbrains.youtrack.agile.restdoc

fun agileBoardUpdateSampleUri(): String {
  return "https://example.myjetbrains.com/youtrack/api/agiles/108-0?fields=id,name,columnSettings(columns(id,isResolved,presentation,wipLimit(min,max)),field(id,name))"
}
