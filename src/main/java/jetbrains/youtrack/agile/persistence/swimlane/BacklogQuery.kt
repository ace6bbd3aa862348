package jetbrains.youtrack.agile.persistence.swimlane

import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.parser.AgileQueryBuilder
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.gaprest.db.util.asIterable

/**
 * The default backlog of a board: the unresolved issues of its projects that are on no sprint of
 * the board. Projects "A" and "B" of board "Team" give
 * "project: {A}, {B} #Unresolved has: -{Board Team}". No projects give "".
 */
fun generateBacklogQuery(projects: Iterable<XdProject>, boardName: String): String {
    val projectNames = projects.map { "{" + it.shortName + "}" }
    if (projectNames.isEmpty()) {
        return ""
    }
    val unresolved = localizer.localizedMsgInServerLocale("youtrack.states.unresolved")
    val notOnBoard = AgileQueryBuilder().appendHasBoard(boardName, false).toQuery()
    return "project: " + projectNames.joinToString(", ") + " #{" + unresolved + "} " + notOnBoard
}

/**
 * The default backlog of this board; swimlane issues are left out of it.
 */
fun XdAgile.generateBacklogQuery(): String {
    val query = generateBacklogQuery(projects.asIterable(), name)
    val settings: XdSwimlaneSettings? = swimlaneSettings
    val swimlanesQuery = if (settings != null && settings.enabled) settings.filterSwimlanesQuery else ""
    return if (query.isEmpty() || swimlanesQuery.isEmpty()) query else "$query $swimlanesQuery"
}

/**
 * True when the board's backlog search still has a query the board would generate: with the
 * swimlane filter, or without it as the templates save it.
 */
fun XdAgile.hasDefaultBacklogQuery(): Boolean =
    backlog?.query.let { it == generateBacklogQuery() || it == generateBacklogQuery(projects.asIterable(), name) }
