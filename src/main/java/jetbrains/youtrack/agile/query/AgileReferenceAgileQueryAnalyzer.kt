/*
 * Rejects a board's query when it filters by sprints of that same board. Each field and its values
 * from the parsed query are checked: a board sprint field tied to this board, or a standalone
 * sprint value whose sprint belongs to this board, adds one localized error and returns false.
 * Otherwise it returns true, and it never adds warnings.
 */
package jetbrains.youtrack.agile.query

import jetbrains.charisma.parser.usedValuesUtil
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.parser.BoardSprintField
import jetbrains.youtrack.agile.persistence.parser.SprintAloneField
import jetbrains.youtrack.agile.persistence.parser.SprintFieldValue
import jetbrains.youtrack.agile.persistence.query.AgileQueryAnalyzer
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.parser.IParseResult
import org.springframework.stereotype.Service

@Service
class AgileReferenceAgileQueryAnalyzer: AgileQueryAnalyzer {

    override fun analyzeQuery(agile: XdAgile, parseResult: IParseResult, warnings: MutableList<String>, errors: MutableList<String>): Boolean {
        usedValuesUtil.getFieldValues(parseResult).forEach { (field, values) ->
            if (field is BoardSprintField) {
                // Here the field itself carries the board, so using this board's sprint field
                // fails whatever values follow it.
                if (field.agile == agile) {
                    errors.add(localizer.localizedMsg("AgileQueryAnalyzer.thisBoardReference"))
                    // forEach is inline, so this return leaves analyzeQuery itself: at most one
                    // error is added and later fields are not checked.
                    return false
                }
            } else if (field is SprintAloneField) {
                // For the standalone sprint field, one value naming a sprint of this board is
                // enough to fail.
                if (values.any {
                        val fieldValue = it.fieldValue
                        fieldValue is SprintFieldValue && fieldValue.fieldValue.agile == agile
                    }) {
                    errors.add(localizer.localizedMsg("AgileQueryAnalyzer.thisBoardReference"))
                    return false
                }
            }
        }
        return true
    }
}
