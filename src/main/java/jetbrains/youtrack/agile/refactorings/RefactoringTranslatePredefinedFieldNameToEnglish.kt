/*
 * Migration over attribute-based swimlane settings that have no field link but do hold a
 * predefinedFieldPresentation value. Each one gets its filter field set to the predefined project
 * field through predefinedFilterFieldAware, with a flush after each entity, and the refactoring is
 * then marked applied.
 */
package jetbrains.youtrack.agile.refactorings

import jetbrains.charisma.keyword.predefinedFieldProject
import jetbrains.charisma.keyword.predefinedFilterFieldAware
import jetbrains.youtrack.agile.persistence.swimlane.XdAttributeBasedSwimlaneSettings
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.refactoring.XdRefactoring
import kotlinx.dnq.query.and
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList
import kotlinx.dnq.util.getDBName
import org.springframework.stereotype.Service

@Service
class RefactoringTranslatePredefinedFieldNameToEnglish : XdRefactoring() {

  override fun apply() {
    val predefinedFilterProperty = "predefinedFieldPresentation"

    val settings = XdAttributeBasedSwimlaneSettings.query(
      (XdAttributeBasedSwimlaneSettings::field eq null) and
        ne(XdAttributeBasedSwimlaneSettings::predefinedFieldPresentation.getDBName(XdAttributeBasedSwimlaneSettings::class), null)
    )

    // toList loads all matches before any of them is changed.
    settings.toList().forEach {
      predefinedFilterFieldAware.setFilterField(it.entity, predefinedFilterProperty, predefinedFieldProject)
      flush()
    }

    markApplied()
  }

}
