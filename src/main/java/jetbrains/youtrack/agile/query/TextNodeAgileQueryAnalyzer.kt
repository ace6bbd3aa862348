/*
 * Adds a warning when hasTextSearch finds free text search in the parsed board query. It never
 * adds errors and returns true, so the query is still accepted.
 */
package jetbrains.youtrack.agile.query

import jetbrains.charisma.parser.usedValuesUtil
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.query.AgileQueryAnalyzer
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.parser.IParseResult
import org.springframework.stereotype.Service

@Service
class TextNodeAgileQueryAnalyzer: AgileQueryAnalyzer {
    override fun analyzeQuery(agile: XdAgile, parseResult: IParseResult, warnings: MutableList<String>, errors: MutableList<String>): Boolean {
        if (usedValuesUtil.hasTextSearch(parseResult)) {
            warnings.add(localizer.localizedMsg("AgileQueryAnalyzer.textSearchIsNotAllowed"))
        }
        return true
    }
}
