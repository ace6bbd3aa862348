/*
 * Lists the sprints an issue belongs to, keeping only those on boards the current user may read.
 * It also builds the localized command prefix for adding an issue to a board.
 */
package jetbrains.youtrack.agile.plugin

import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.persistence.parser.getBoardPrefix
import jetbrains.youtrack.agile.sprint.liveupdate.SprintListenerContainer
import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.security.Operation
import kotlinx.dnq.util.getSafe
import org.springframework.stereotype.Service

@Service("issueBoardsProvider")
class IssueBoardsProvider {

    /**
     * Returns an empty list for an issue without a project. The filter lambda runs with the board
     * as its receiver, so the cache key is the board itself.
     */
    fun getIssueSprints(issue: XdIssue): List<XdSprint> {
        val project = issue.getSafe(XdIssue::project) ?: return emptyList()
        // read access is checked once per board
        val boardsAccessibilityCache = hashMapOf<XdAgile, Boolean>()
        return SprintListenerContainer.getAllIssueSprints(issue, project, false) {
            boardsAccessibilityCache.getOrPut(this) { isAccessible(Operation.READ) }
        }.toList()
    }

    /**
     * Joins the server-locale name of the add command and the board prefix with one space,
     * recomputed on every read.
     */
    val boardCommandPrefix get() = "${PredefinedCommandType.add.getName(localizer.serverLocale)} ${getBoardPrefix()}"
}
