// Stand-in for the host: the query parser.
package jetbrains.charisma.persistent

import jetbrains.charisma.parser.parseQuery
import jetbrains.youtrack.api.parser.IParseResult
import jetbrains.youtrack.context.Context
import jetbrains.youtrack.core.persistent.issue.XdProject

object QueryParserService {
    /** Reads [query] for a search in [projects] (all projects when empty); see [IParseResult] for the issues it finds and its errors. */
    fun parse(projects: Iterable<XdProject>, query: String, context: Context): IParseResult = parseQuery(projects.toList(), query, context)
}

val parser = QueryParserService
