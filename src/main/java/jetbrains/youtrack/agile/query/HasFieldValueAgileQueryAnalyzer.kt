/*
 * Adds a warning when the parsed board query uses has-field conditions, as reported by
 * getHasFields. It never adds errors and returns true, so the query is still accepted.
 */
package jetbrains.youtrack.agile.query

import jetbrains.charisma.main.isNotEmpty
import jetbrains.charisma.parser.usedValuesUtil
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.query.AgileQueryAnalyzer
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.parser.IParseResult
import org.springframework.stereotype.Service

@Service
class HasFieldValueAgileQueryAnalyzer : AgileQueryAnalyzer {
    override fun analyzeQuery(agile: XdAgile, parseResult: IParseResult, warnings: MutableList<String>, errors: MutableList<String>): Boolean {
        // One warning is added however many has-field conditions appear.
        if (usedValuesUtil.getHasFields(parseResult).isNotEmpty()) {
            warnings.add(localizer.localizedMsg("AgileQueryAnalyzer.hasValueWarning"))
        }
        return true
    }
}
