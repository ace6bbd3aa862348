/*
 * For every super user, drops any existing agile profile and creates an
 * XdInaccessibleAgileUserProfile in its place.
 */
package jetbrains.youtrack.agile.refactorings

import jetbrains.youtrack.agile.persistence.XdInaccessibleAgileUserProfile
import jetbrains.youtrack.agile.persistence.agileProfile
import jetbrains.youtrack.persistent.XdSuperUser
import jetbrains.youtrack.refactoring.XdRefactoring
import kotlinx.dnq.query.asSequence
import org.springframework.stereotype.Service

@Service
class RefactoringCreateAgileUserProfilesForSuperUsers : XdRefactoring() {
    override fun apply() {
        XdSuperUser.all().asSequence().forEach {
            // Any exception from reading or deleting the old profile is swallowed, so a super user
            // with no profile yet still reaches the creation step below.
            try {
                it.agileProfile.delete()
            } catch (e: Exception) {
                // ignore if not yet
            }
            XdInaccessibleAgileUserProfile.new(it)
        }

        markApplied()
    }
}
