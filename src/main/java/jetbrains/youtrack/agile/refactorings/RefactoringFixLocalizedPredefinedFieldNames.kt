/*
 * Rewrites the predefinedFieldPresentation of attribute-based swimlane settings to the uniqueId of
 * the matching predefined field, and deletes settings whose presentation matches no predefined
 * field.
 */
package jetbrains.youtrack.agile.refactorings

import jetbrains.charisma.keyword.predefinedFieldService
import jetbrains.youtrack.agile.persistence.swimlane.XdAttributeBasedSwimlaneSettings
import jetbrains.youtrack.refactoring.XdRefactoring
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList
import org.springframework.stereotype.Service

@Service
open class RefactoringFixLocalizedPredefinedFieldNames : XdRefactoring() {
    override fun apply() {
        // Only settings with a non-null presentation are selected, which the !! below relies on;
        // the results are listed up front so deletions do not happen while the query is being
        // iterated.
        XdAttributeBasedSwimlaneSettings.query(XdAttributeBasedSwimlaneSettings::predefinedFieldPresentation ne null).toList().forEach { attributeBasedSwimlaneSettings ->
            val predefinedFieldPresentation = attributeBasedSwimlaneSettings.predefinedFieldPresentation
            val predefinedXdField = predefinedFieldService.findPredefinedField(predefinedFieldPresentation!!)
            when (predefinedXdField) {
                null -> attributeBasedSwimlaneSettings.delete()
                else -> attributeBasedSwimlaneSettings.predefinedFieldPresentation = predefinedXdField.uniqueId
            }
        }

        markApplied()
    }
}
