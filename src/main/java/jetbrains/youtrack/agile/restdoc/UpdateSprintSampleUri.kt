/*
 * Returns a sample address for a sprint update, whose fields list also asks for the previous
 * sprint's start, finish, name and id.
 */
package jetbrains.youtrack.agile.restdoc

object UpdateSprintSampleUri : () -> String {
  override fun invoke(): String {
    return "https://example.myjetbrains.com/youtrack/api/agiles/108-4/sprints/109-10?fields=id,goal,isDefault,start,finish,name,previousSprint(start,finish,name,id),unresolvedIssuesCount"
  }
}
