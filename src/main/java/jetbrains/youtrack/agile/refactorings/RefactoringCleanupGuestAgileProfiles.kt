/*
 * Removes agile data owned by the guest user: every guest-owned agile user profile except the one
 * currently linked as the guest's profile, and every XdAgile owned by the guest. The linked
 * profile is read before the deletion pass and compared against each candidate, so the guest keeps
 * exactly that one profile.
 */
package jetbrains.youtrack.agile.refactorings

import jetbrains.charisma.service.userService
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdAgileUserProfile
import jetbrains.youtrack.agile.persistence.agileProfile
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.refactoring.XdRefactoring
import kotlinx.dnq.toXd
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import org.springframework.stereotype.Service

@Service
class RefactoringCleanupGuestAgileProfiles : XdRefactoring() {
    override fun apply() {
        val guestUser = userService.guest.toXd<XdUser>()

        val savedAgileProfile = guestUser.agileProfile

        XdAgileUserProfile.filter { profile -> profile.owner eq guestUser }.asSequence().forEach { profile: XdAgileUserProfile ->
            if (profile != savedAgileProfile) {
                profile.delete()
            }
        }

        XdAgile.filter { agile -> agile.owner eq guestUser }.asSequence().forEach { agile: XdAgile ->
            agile.delete()
        }

        markApplied()
    }

    override val name: String get() {
        return "jetbrains.youtrack.agile.refactoring.RefactoringCleanupGuestAgileProfiles"
    }
}
