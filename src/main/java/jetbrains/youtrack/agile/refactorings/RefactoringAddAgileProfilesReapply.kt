/*
 * Gives every user that lacks an agile user profile a new one, counting how many were created and
 * logging that count only when it is non-zero, then marks the refactoring applied. Users who
 * already have a profile are left untouched, so a repeated run creates nothing new.
 */
package jetbrains.youtrack.agile.refactorings

import jetbrains.youtrack.agile.persistence.XdAgileUserProfile
import jetbrains.youtrack.agile.persistence.agileProfile
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.refactoring.XdRefactoring
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import mu.KLogging
import org.springframework.stereotype.Service

@Service
class RefactoringAddAgileProfilesReapply : XdRefactoring() {
    companion object : KLogging()

    override fun apply() {
        var createdCnt = 0
        // only users that have no agile profile yet
        XdUser.filter { it.agileProfile eq null }.asSequence().forEach { user: XdUser ->
            user.agileProfile = XdAgileUserProfile.new(user)
            ++createdCnt
        }
        if (createdCnt > 0) {
            logger.info { "Created $createdCnt agile user profiles" }
        }
        markApplied()
    }

    override val name: String
        get() = "RefactoringAddAgileProfilesReapply2"
}
