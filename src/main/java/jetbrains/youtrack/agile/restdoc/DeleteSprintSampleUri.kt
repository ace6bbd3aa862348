/*
 * Returns a fixed sample address for deleting one sprint; unlike the other samples, it has no
 * fields parameter.
 */
package jetbrains.youtrack.agile.restdoc

object DeleteSprintSampleUri : () -> String {
  override fun invoke(): String {
    return "https://example.myjetbrains.com/youtrack/api/agiles/108-4/sprints/109-23"
  }
}
