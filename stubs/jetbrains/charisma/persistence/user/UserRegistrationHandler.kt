// Stand-in for the host: told when a user or a super user is registered.
package jetbrains.charisma.persistence.user

import jetbrains.youtrack.core.persistent.user.XdUser

interface UserRegistrationHandler {
    fun register(user: XdUser)
    fun registerSuperUser(superUser: XdUser)
}
