/*
 * Wraps a stored XdAgileUserProfile as an AgileUserProfile, passing most reads and writes straight
 * through to the stored entity. Collapsed columns and favorite boards are switched on and off by
 * adding to or removing from the profile's link sets. Sprint visits are not written when
 * addLastVisitedSprint is called: they are queued as a job that later runs in its own transaction,
 * so reading visitedSprints or lastVisitedAgile right after that call may not show the new visit
 * yet.
 */
package jetbrains.youtrack.agile.profile

import jetbrains.charisma.persistence.customfields.userActionJobProcessor
import jetbrains.charisma.persistent.isReadonly
import jetbrains.exodus.core.execution.Job
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdAgileColumn
import jetbrains.youtrack.agile.persistence.XdAgileUserProfile
import jetbrains.youtrack.agile.persistence.XdAgileUserProfileSprint
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull

class PersistentAgileUserProfile(internal val profile: XdAgileUserProfile) : AgileUserProfile {

    override val owner: XdUser
        get() = profile.owner

    override var detailLevel: Int
        get() = profile.detailLevel
        set(value) { profile.detailLevel = value }

    override var isTVMode: Boolean
        get() = profile.isTVMode
        set(value) { profile.isTVMode = value }

    override var extendedColorCoding: Boolean
        get() = profile.extendedColorCoding
        set(value) { profile.extendedColorCoding = value }

    override var showTagsOnCards: Boolean
        get() = profile.showTagsOnCards
        set(value) { profile.showTagsOnCards = value }

    override var showCommentCount: Boolean
        get() = profile.showCommentCount
        set(value) { profile.showCommentCount = value }

    override var additionalFieldsToShow: Int
        get() = profile.additionalFieldsToShow
        set(value) { profile.additionalFieldsToShow = value }

    override val collapsedColumns: XdQuery<XdAgileColumn>
        get() = profile.collapsedColumns

    /**
     * Each stored visit record points at a sprint, and mapDistinct turns the records into those
     * sprints with repeats removed, so two records naming the same sprint give it once.
     */
    override val visitedSprints: XdQuery<XdSprint>
        get() = profile.visitedSprints.mapDistinct { it.sprint }

    override val lastVisitedAgile: XdAgile?
        get() = profile.lastVisitedAgile

    override val favoriteAgileBoards: XdQuery<XdAgile>
        get() = profile.favoriteAgiles

    override fun setCollapsedColumn(column: XdAgileColumn, collapsed: Boolean) {
        if (collapsed) {
            profile.collapsedColumns.add(column)
        } else {
            profile.collapsedColumns.remove(column)
        }
    }

    override fun getLastVisitedSprint(agile: XdAgile): XdSprint? {
        return profile.getLastVisitedSprint(agile)
    }

    override fun setFavoriteAgileBoard(agile: XdAgile, favorite: Boolean) {
        if (favorite) {
            profile.favoriteAgiles.add(agile)
        } else {
            profile.favoriteAgiles.remove(agile)
        }
    }

    override fun addLastVisitedSprint(sprint: XdSprint) {
        // Read on the caller's thread before queuing, so the job works with the board the sprint
        // belonged to at call time.
        val agile = sprint.agile
        // Stored asynchronously; nothing is recorded while the database is read-only
        userActionJobProcessor.queue(object : Job() {
            override fun execute() {
                // Checked when the job runs rather than when it is queued, so a visit queued just
                // before the database turns read-only is dropped.
                if (isReadonly) return

                transactional {
                    // Matches on board, not on sprint, so visiting another sprint of a board
                    // already recorded replaces that record's sprint instead of adding a second
                    // record for the same board.
                    val agileSprint = profile.visitedSprints.filter { it.agile eq agile }.firstOrNull()
                    if (agileSprint == null) {
                        profile.visitedSprints.add(XdAgileUserProfileSprint.new(sprint))
                    } else {
                        agileSprint.sprint = sprint
                    }
                    // Set inside the same transaction as the sprint record, so the last board and
                    // its last sprint are stored together.
                    profile.lastVisitedAgile = agile
                }
            }
        })
    }
}
