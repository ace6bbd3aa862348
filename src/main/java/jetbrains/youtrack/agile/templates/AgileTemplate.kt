/*
 * Defines the board template contract, in which getAgileBuilder reads the logged-in user and
 * builds the board in three steps. createBuilder fills in the projects, a unique name, the
 * creator, access settings and extensions. Then the template's apply adds its own configuration,
 * and finally getBacklog attaches a saved search. Update and visibility settings are granted only
 * when the user may update every listed project, and each step can be overridden by an
 * implementation.
 */
package jetbrains.youtrack.agile.templates

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.charisma.service.generateUniqueName
import jetbrains.charisma.service.userProfileService
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.builder.AgileAccessSettings
import jetbrains.youtrack.agile.persistence.builder.AgileBoardBuilder
import jetbrains.youtrack.agile.persistence.builder.AgileBoardBuilderExtension
import jetbrains.youtrack.agile.persistence.swimlane.generateBacklogQuery
import jetbrains.youtrack.agile.plugin.agileTemplatesService
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdSavedQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.query
import kotlinx.dnq.toXd
import kotlinx.dnq.util.getDBName

interface AgileTemplate {
    val name: String

    val extensions: Collection<AgileBoardBuilderExtension>?
        get() = agileTemplatesService.suitableExtensions(this)

    /**
     * apply runs before the getBacklog argument is evaluated, so the backlog is named from
     * builder.name as it stands at that point. A null name becomes an empty string.
     */
    fun getAgileBuilder(projects: List<XdProject>): AgileBoardBuilder {
        val currentUser = xdLoggedInUser
        val builder = createBuilder(projects, currentUser)

        return apply(builder)
            .withBacklog(getBacklog(projects, builder.name ?: "", currentUser))
    }

    fun apply(builder: AgileBoardBuilder): AgileBoardBuilder

    fun createBuilder(projects: List<XdProject>, currentUser: XdUser): AgileBoardBuilder = AgileBoardBuilder()
        .withProjects(projects)
        .withName(getAgileName(projects))
        .withCreator(currentUser)
        .withUpdatableBy(getUpdateSettings(currentUser, projects))
        .withVisibleFor(getVisibilitySettings(currentUser, projects))
        .withExtensions(extensions)

    /**
     * Project names are joined with ", ", so projects A and B give "A, B", and no projects give
     * "agile". generateUniqueName accepts a candidate only when no existing board has that name.
     */
    fun getAgileName(projects: Iterable<XdProject>) =
        generateUniqueName(projects.joinToString { it.name }.ifEmpty { "agile" }) {
            XdAgile.query(XdAgile::name eq it).isEmpty
        }

    fun getVisibilitySettings(currentUser: XdUser, projects: Iterable<XdProject>) =
        when {
            // Visibility needs both update rights in all projects and SHARE_WATCH_FOLDER.
            // Otherwise null is returned and the builder gets no visibility settings.
            canUpdateAllProjects(currentUser, projects) && currentUser.hasPermission(Permission.SHARE_WATCH_FOLDER) -> {
                AgileAccessSettings(true)
            }
            else -> null
        }

    fun canUpdateAllProjects(currentUser: XdUser, projects: Iterable<XdProject>): Boolean =
        currentUser.hasPermissionInProject(Permission.UPDATE_PROJECT, *projects.toList().toTypedArray())

    fun getUpdateSettings(currentUser: XdUser, projects: Iterable<XdProject>) =
        if (canUpdateAllProjects(currentUser, projects)) AgileAccessSettings(true) else null

    fun getBacklogName(projects: Iterable<XdProject>, boardName: String): String {
        // For board "Sprint" and short names A and B this yields "Sprint (A, B) Backlog" before
        // toValidName. With no projects the suffix is " ()".
        val projectsSuffix = projects.joinToString { it.shortName }.let { " ($it)" }
        val name = WatchFolderImpl.toValidName(boardName + projectsSuffix + " Backlog")
        // the name must not clash with the user's existing saved searches
        return generateUniqueName(name) {
            userProfileService.getSearchRequest(loggedInUser).savedQueries.asQuery(XdSavedQuery)
                .query(eq(XdSavedQuery::name.getDBName(XdSavedQuery::class), it))
                .isEmpty
        }
    }

    fun getBacklog(projects: Iterable<XdProject>, boardName: String, currentUser: XdUser): XdSavedQuery? {
        val query = generateBacklogQuery(projects, boardName)
        // A backlog is saved only for a non-empty generated query and a user with
        // CREATE_WATCH_FOLDER. Otherwise null is returned and the board has no backlog.
        if (query.isNotEmpty() && currentUser.hasPermission(Permission.CREATE_WATCH_FOLDER)) {
            return userProfileService
                .getSearchRequest(currentUser)
                .save(getBacklogName(projects, boardName), null, query).toXd()
        }
        return null
    }
}
