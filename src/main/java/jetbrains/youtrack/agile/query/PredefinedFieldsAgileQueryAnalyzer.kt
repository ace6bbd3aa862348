/*
 * Adds a warning when the query uses a field from one of four groups: time tracking related
 * fields, the saved query field, the commented-by field, or instant fields. At most one warning is
 * added, because the first field that matches any group ends the method. It returns true in every
 * case and never adds errors.
 */
package jetbrains.youtrack.agile.query

import jetbrains.charisma.keyword.predefinedFieldCommentedBy
import jetbrains.charisma.keyword.predefinedFieldService
import jetbrains.charisma.parser.usedValuesUtil
import jetbrains.charisma.timetracking.timeTrackingProvider
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.query.AgileQueryAnalyzer
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.parser.IParseResult
import org.springframework.stereotype.Service

@Service
class PredefinedFieldsAgileQueryAnalyzer: AgileQueryAnalyzer {
    override fun analyzeQuery(agile: XdAgile, parseResult: IParseResult, warnings: MutableList<String>, errors: MutableList<String>): Boolean {
        // Keys are field identities only, so the values given for each field play no part in these
        // checks.
        usedValuesUtil.getFieldValues(parseResult).keys.forEach {
            if (timeTrackingProvider.isTimeTrackingRelated(it)) {
                warnings.add(localizer.localizedMsg("AgileQueryAnalyzer.timeTrackingFields"))
                // forEach is inline, so this return exits analyzeQuery: if a query uses both a
                // time tracking field and a saved query, whichever matching field comes first in
                // key order decides the single warning.
                return true
            }
            if (it == predefinedFieldSavedQuery) {
                warnings.add(localizer.localizedMsg("AgileQueryAnalyzer.savedQueryWarning"))
                return true
            }
            if (it == predefinedFieldCommentedBy) {
                warnings.add(localizer.localizedMsg("AgileQueryAnalyzer.commentedByWarning"))
                return true
            }
            if (predefinedFieldService.instantFields.contains(it)) {
                warnings.add(localizer.localizedMsg("AgileQueryAnalyzer.timeBasedFiltersWarning"))
                return true
            }
        }
        return true
    }
}
