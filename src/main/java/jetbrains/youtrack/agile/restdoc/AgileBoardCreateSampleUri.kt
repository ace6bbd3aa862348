package jetbrains.youtrack.agile.restdoc

fun agileBoardCreateSampleUri(): String {
  // The query separator is written as the entity &amp;, matching markup-escaped doc text.
  return "https://example.myjetbrains.com/youtrack/api/agiles?template=kanban&amp;fields=id,name,owner(id,name),projects(id,name),sprints(id,name)"
}
