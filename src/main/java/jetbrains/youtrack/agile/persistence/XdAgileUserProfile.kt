/*
 * Stores each user's board settings in a profile entity. A profile and its user link to each
 * other, and both links are set together by the companion new functions. Visited sprints are child
 * records holding one sprint each, and a sprint's board is found through that sprint. The delete
 * policies keep the links valid: deleting a user deletes the profile, and deleting a column, board
 * or sprint drops it from the profile.
 */
package jetbrains.youtrack.agile.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.persistent.XdSuperUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdParent

/**
 * A user's settings of the boards: favourites, collapsed columns, visited sprints and card display.
 */
open class XdAgileUserProfile(entity: Entity) : XdEntity(entity) {
    /**
     * new sets both directions at once, owner and user.agileProfile, so neither side is left
     * pointing nowhere after creation.
     */
    companion object : XdNaturalEntityType<XdAgileUserProfile>("AgileUserProfile", LegacyStoreContainer) {
        /**
         * The user's new profile, which becomes the user's agile profile.
         */
        fun new(user: XdUser): XdAgileUserProfile = new {
            owner = user
            user.agileProfile = this
        }
    }

    /**
     * CASCADE means that deleting the user also deletes this profile.
     */
    var owner: XdUser by xdLink1(XdUser, onTargetDelete = OnDeletePolicy.CASCADE)
    var detailLevel by xdIntProp()
    var isTVMode by xdBooleanProp()
    var extendedColorCoding by xdBooleanProp()
    var showTagsOnCards by xdBooleanProp()
    var showCommentCount by xdBooleanProp()
    var additionalFieldsToShow by xdIntProp()
    /**
     * CLEAR means that deleting a column or board removes it from these links instead of blocking
     * the delete.
     */
    val collapsedColumns: XdMutableQuery<XdAgileColumn> by xdLink0_N(XdAgileColumn, onTargetDelete = OnDeletePolicy.CLEAR)
    val visitedSprints by xdChildren0_N(XdAgileUserProfileSprint::profile)
    var lastVisitedAgile by xdLink0_1(XdAgile, onTargetDelete = OnDeletePolicy.CLEAR)
    val favoriteAgiles: XdMutableQuery<XdAgile> by xdLink0_N(XdAgile, onTargetDelete = OnDeletePolicy.CLEAR)

    /**
     * Scans the visited sprints in order and returns the sprint of the first record whose sprint
     * belongs to the board. It returns null if the board was never visited.
     */
    fun getLastVisitedSprint(agile: XdAgile): XdSprint? = visitedSprints.asSequence().firstOrNull { it.agile == agile }?.sprint
}

/**
 * The profile of a super user.
 */
class XdInaccessibleAgileUserProfile(entity: Entity) : XdAgileUserProfile(entity) {
    /**
     * The same two-way linking as the base profile, but only a super user is accepted.
     */
    companion object : XdNaturalEntityType<XdInaccessibleAgileUserProfile>("InaccessibleAgileUserProfile", LegacyStoreContainer) {
        fun new(user: XdSuperUser): XdInaccessibleAgileUserProfile = new {
            owner = user
            user.agileProfile = this
        }
    }
}

/**
 * The sprint of one board that a user visited last.
 */
class XdAgileUserProfileSprint(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdAgileUserProfileSprint>("AgileUserProfileSprint", LegacyStoreContainer) {
        fun new(sprint: XdSprint): XdAgileUserProfileSprint = new { this.sprint = sprint }
    }

    val profile: XdAgileUserProfile by xdParent(XdAgileUserProfile::visitedSprints)
    /**
     * CASCADE means that deleting the sprint deletes this record, so the profile forgets the
     * visit. agile is read through the sprint, not stored.
     */
    var sprint: XdSprint by xdLink1(XdSprint, onTargetDelete = OnDeletePolicy.CASCADE)
    val agile: XdAgile get() = sprint.agile
}

/**
 * Stored on the user entity itself and set by the new functions above. CLEAR means that deleting
 * the profile removes the link from the user.
 */
var XdUser.agileProfile: XdAgileUserProfile by xdLink1(XdAgileUserProfile, onTargetDelete = OnDeletePolicy.CLEAR)
