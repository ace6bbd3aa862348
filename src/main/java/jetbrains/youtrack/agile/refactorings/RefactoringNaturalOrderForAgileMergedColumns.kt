/*
 * Rebuilds the field values of every agile column in the order given by their stored element-order
 * property, by appending clones in that order and then deleting the originals.
 */
package jetbrains.youtrack.agile.refactorings

import jetbrains.youtrack.agile.persistence.XdAgileColumn
import jetbrains.youtrack.refactoring.XdRefactoring
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.toList
import org.springframework.stereotype.Service

@Service
open class RefactoringNaturalOrderForAgileMergedColumns : XdRefactoring() {
    override fun apply() {
        XdAgileColumn.all().asIterable().forEach { column ->
            val oldValues = column.fieldValues.toList()
            // A missing or non-Int order value sorts as 0.
            column.fieldValues.toList().sortedBy { it.entity.getProperty("_int_element_order_AgileColumn_fieldValues") as? Int ?: 0 }
                    .map { it.clone() }.forEach { column.fieldValues.add(it) }
            oldValues.forEach { it.delete() }
        }
        markApplied()
    }
}
