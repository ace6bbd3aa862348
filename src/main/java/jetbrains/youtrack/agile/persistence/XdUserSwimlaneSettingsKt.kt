/*
 * Finds one user's swimlane settings for a sprint, using the logged-in user when no user is given,
 * and creates them when none exist.
 */
@file:JvmName("XdUserSwimlaneSettingsKt")

package jetbrains.youtrack.agile.persistence

import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.query.and
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query

fun XdSprint.findSwimlaneSettings(user: XdUser = xdLoggedInUser): XdUserSwimlaneSettings? {
    return XdUserSwimlaneSettings.query(
            (XdUserSwimlaneSettings::sprint eq this) and (XdUserSwimlaneSettings::user eq user)
    ).firstOrNull()
}

/**
 * A new entity is linked to both this sprint and the user, so a later lookup with the same pair
 * returns it.
 */
fun XdSprint.findOrNewSwimlaneSettings(user: XdUser = xdLoggedInUser): XdUserSwimlaneSettings {
    return findSwimlaneSettings(user) ?: XdUserSwimlaneSettings.new {
        this.user = user
        this.sprint = this@findOrNewSwimlaneSettings
    }
}
