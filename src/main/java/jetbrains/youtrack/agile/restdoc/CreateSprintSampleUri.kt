/*
 * Returns a sample request address for creating a sprint, whose fields parameter asks for the
 * sprint's attributes, its previous sprint and its issues.
 */
package jetbrains.youtrack.agile.restdoc

object CreateSprintSampleUri : () -> String {
  override fun invoke(): String {
    return "https://example.myjetbrains.com/youtrack/api/agiles/108-4/sprints?fields=id,archived,start,finish,goal,isDefault,name,previousSprint(finish,name,id),unresolvedIssuesCount,issues(id,summary,description,idReadable)"
  }
}
