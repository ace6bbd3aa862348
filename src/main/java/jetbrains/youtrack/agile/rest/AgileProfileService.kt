/*
 * Gives each user's board profile by wrapping the user's stored agile profile in a
 * PersistentAgileUserProfile; agileProfileService exposes the same object.
 */
package jetbrains.youtrack.agile.rest

import jetbrains.youtrack.agile.persistence.agileProfile
import jetbrains.youtrack.agile.profile.AgileUserProfile
import jetbrains.youtrack.agile.profile.PersistentAgileUserProfile
import jetbrains.youtrack.core.persistent.user.XdUser

/**
 * Gives a user's board profile.
 */
object AgileProfileService {
    fun getProfile(user: XdUser): AgileUserProfile = PersistentAgileUserProfile(user.agileProfile)
}

val agileProfileService = AgileProfileService
