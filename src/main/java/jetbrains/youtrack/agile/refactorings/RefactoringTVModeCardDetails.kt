/*
 * Migration that turns agile user profiles stored with detail level 3 into TV mode with detail
 * level 1. The update is a function handed to RefactoringUtil.doUnit: it takes a maximum entity
 * count, changes at most that many matching profiles and returns how many it changed, which fills
 * the %d in the message.
 */
package jetbrains.youtrack.agile.refactorings

import jetbrains.charisma.refactoring.RefactoringUtil
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes
import jetbrains.youtrack.agile.persistence.XdAgileUserProfile
import jetbrains.youtrack.refactoring.XdRefactoring
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.take
import org.springframework.stereotype.Service

@Service
class RefactoringTVModeCardDetails : XdRefactoring() {

  override fun apply() {
    val tvModeDetailLevel = 3
    val getCount = _FunctionTypes._return_P1_E0<Int, Int> { maxEntities ->
      var count = 0

      XdAgileUserProfile.filter { it.detailLevel eq tvModeDetailLevel }.take(maxEntities).asSequence().forEach {
        it.isTVMode = true
        // The TV flag takes over level 3, so the profile drops to level 1 and no longer matches
        // the filter.
        it.detailLevel = 1
        count++
      }

      count
    }

    RefactoringUtil.doUnit("Updated %d agile user profiles", getCount, name)

    markApplied()
  }

  override val name: String
    get() = "jetbrains.youtrack.agile.refactoring.RefactoringTVModeCardDetails"
}
