/*
 * Creates an agile user profile for each newly registered user, while the super user instead gets
 * an XdInaccessibleAgileUserProfile.
 */
package jetbrains.youtrack.agile.plugin

import jetbrains.charisma.persistence.user.UserRegistrationHandler
import jetbrains.youtrack.agile.persistence.XdAgileUserProfile
import jetbrains.youtrack.agile.persistence.XdInaccessibleAgileUserProfile
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.persistent.XdSuperUser
import org.springframework.stereotype.Component

@Component
public open class AgileUserProfileRegistrationHandler : UserRegistrationHandler {

    override fun register(user: XdUser) {
        XdAgileUserProfile.new(user)
    }

    override fun registerSuperUser(superUser: XdUser) {
        // The cast throws ClassCastException if the passed user is not an XdSuperUser.
        XdInaccessibleAgileUserProfile.new(superUser as XdSuperUser)
    }
}
