/*
 * Declares a user's board settings: display options that can be read and written, the owner, and
 * read-only queries of collapsed columns, visited sprints and favourite boards, which change only
 * through the set and add methods.
 */
package jetbrains.youtrack.agile.profile

import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdAgileColumn
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.query.XdQuery

/**
 * A user's settings of the boards.
 */
interface AgileUserProfile {
    val owner: XdUser
    var detailLevel: Int
    var isTVMode: Boolean
    var extendedColorCoding: Boolean
    var showTagsOnCards: Boolean
    var showCommentCount: Boolean
    var additionalFieldsToShow: Int
    val collapsedColumns: XdQuery<XdAgileColumn>
    val visitedSprints: XdQuery<XdSprint>
    val lastVisitedAgile: XdAgile?
    val favoriteAgileBoards: XdQuery<XdAgile>

    /**
     * Collapses or expands one column for this user.
     */
    fun setCollapsedColumn(column: XdAgileColumn, collapsed: Boolean)
    fun getLastVisitedSprint(agile: XdAgile): XdSprint?
    fun setFavoriteAgileBoard(agile: XdAgile, favorite: Boolean)
    fun addLastVisitedSprint(sprint: XdSprint)
}
