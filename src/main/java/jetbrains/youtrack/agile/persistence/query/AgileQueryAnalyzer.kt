package jetbrains.youtrack.agile.persistence.query

import jetbrains.charisma.persistent.parser
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.api.parser.IParseResult
import jetbrains.youtrack.context.Context
import jetbrains.youtrack.core.persistent.user.XdUser
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

/**
 * Checks a board's query; adds warnings and errors, and returns false to stop the checks after it.
 */
interface AgileQueryAnalyzer {
    fun analyzeQuery(agile: XdAgile, parseResult: IParseResult, warnings: MutableList<String>, errors: MutableList<String>): Boolean
}

/**
 * Runs the analyzers on a board's query: its parse errors first, then each analyzer until one
 * returns false.
 */
@Service("agileQueryAnalyzer")
class AgileQueryAnalyzers {
    @Autowired(required = false)
    var analyzers: List<AgileQueryAnalyzer> = emptyList()

    fun analyzeAgileQuery(agile: XdAgile, user: XdUser, warnings: MutableList<String>, errors: MutableList<String>) {
        val query = agile.explicitQuery?.takeIf { it.isNotBlank() } ?: return
        val context = Context(projects = agile.projects.toList())
        val parseResult = parser.parse(agile.projects.toList(), query, context)
        val parseErrors = parseResult.getParseErrors(context, user).map { it.toString() }
        if (parseErrors.isNotEmpty()) {
            errors.addAll(parseErrors)
            return
        }
        for (analyzer in analyzers) {
            if (!analyzer.analyzeQuery(agile, parseResult, warnings, errors)) break
        }
    }
}

val agileQueryAnalyzer: AgileQueryAnalyzers get() = ServiceLocator.getBean("agileQueryAnalyzer") as AgileQueryAnalyzers
