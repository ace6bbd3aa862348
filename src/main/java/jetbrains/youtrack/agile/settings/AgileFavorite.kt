package jetbrains.youtrack.agile.settings

import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.rest.agileProfileService
import kotlinx.dnq.query.contains

/**
 * Whether the board is one of the logged-in user's favourite boards; setting it adds the board to
 * the user's profile or removes it from there.
 */
var XdAgile.favorite: Boolean
    get() = agileProfileService.getProfile(xdLoggedInUser).favoriteAgileBoards.contains(this)
    set(value) = agileProfileService.getProfile(xdLoggedInUser).setFavoriteAgileBoard(this, value)
