/*
 * Returns a sample address that lists the sprints with their main attributes and the readable ids
 * of their issues.
 */
package jetbrains.youtrack.agile.restdoc

object GetSprintsSampleUri : () -> String {
  override fun invoke(): String {
    return "https://example.myjetbrains.com/youtrack/api/agiles/108-4/sprints?fields=id,name,isDefault,issues(idReadable),goal,start,finish,unresolvedIssuesCount,archived"
  }
}
