/*
 * Gives the sample delete-board request URI, whose last path segment is the board ID.
 */
package jetbrains.youtrack.agile.restdoc

fun agileBoardDeleteSampleUri(): String {
  return "https://example.myjetbrains.com/youtrack/api/agiles/108-23"
}
