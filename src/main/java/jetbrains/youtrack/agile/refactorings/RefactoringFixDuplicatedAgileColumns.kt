/*
 * Within each agile, collects the field values of all its column settings and deletes all but the
 * first value for each name, flushing after each agile.
 */
package jetbrains.youtrack.agile.refactorings

import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdAgileColumnFieldValue
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.refactoring.XdRefactoring
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.toList
import org.springframework.stereotype.Service

@Service
class RefactoringFixDuplicatedAgileColumns : XdRefactoring() {

    override fun apply() {
        XdAgile.all().asSequence().forEach { agile ->
            agile.columnSettings.toList().flatMap {
                it.fieldValues.toList()
            }.groupBy(XdAgileColumnFieldValue::name).forEach { _, fields ->
                if (fields.size > 1) {
                    fields.drop(1).forEach {
                        it.delete()
                    }
                }
            }
            flush()
        }

        markApplied()
    }
}
