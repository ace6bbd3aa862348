/*
 * Returns a sample address for reading one sprint, which asks for its attributes and its previous
 * sprint but not its issues.
 */
package jetbrains.youtrack.agile.restdoc

object GetSprintSampleUri : () -> String {
  override fun invoke(): String {
    return "https://example.myjetbrains.com/youtrack/api/agiles/108-4/sprints/109-8?fields=id,archived,start,finish,goal,isDefault,name,previousSprint(finish,name,id),unresolvedIssuesCount"
  }
}
