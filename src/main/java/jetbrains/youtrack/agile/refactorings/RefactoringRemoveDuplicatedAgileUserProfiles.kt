/*
 * Deletes, in batches, every agile user profile that no user references as its agileProfile.
 */
package jetbrains.youtrack.agile.refactorings

import jetbrains.youtrack.agile.persistence.XdAgileUserProfile
import jetbrains.youtrack.agile.persistence.agileProfile
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.refactoring.processInBatchesReducingSequence
import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.mapDistinct
import org.springframework.stereotype.Service

@Service
class RefactoringRemoveDuplicatedAgileUserProfiles : XdRefactoring() {
    override fun apply() {
        // Set difference: all profiles minus the distinct profiles linked from users, so any
        // profile linked to at least one user survives.
        val profilesWithoutUser = XdAgileUserProfile.all().exclude(XdUser.all().mapDistinct(XdUser::agileProfile))

        profilesWithoutUser.processInBatchesReducingSequence("Processed %d agile user profiles") { it.delete() }

        markApplied()
    }
}
