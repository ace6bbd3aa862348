/*
 * Adds a warning when the query holds values written without a field name, except state group
 * values and project values. It never adds errors and returns true in every case.
 */
package jetbrains.youtrack.agile.query

import jetbrains.charisma.customfields.complex.state.parser.GroupStateFieldValue
import jetbrains.charisma.parser.usedValuesUtil
import jetbrains.charisma.persistent.project.ProjectFieldValue
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.query.AgileQueryAnalyzer
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.parser.IParseResult
import org.springframework.stereotype.Service

@Service
class AloneValueAnalyzer: AgileQueryAnalyzer {
    override fun analyzeQuery(agile: XdAgile, parseResult: IParseResult, warnings: MutableList<String>, errors: MutableList<String>): Boolean {
        // A query whose only bare value is a project adds nothing; one or more bare values of any
        // other kind add the warning just once.
        if (usedValuesUtil.getAloneFieldValues(parseResult).any { it !is GroupStateFieldValue && it !is ProjectFieldValue }) {
            warnings.add(localizer.localizedMsg("AgileQueryAnalyzer.aloneValuesWarning"))
        }
        return true
    }
}
