// Stand-in for the host: the endpoints through which a user reaches what the host does with issues and
// projects: create (POST issues) and update (POST issues/{id}/update) issues (summary, project, parent, field values), search them by a query,
// apply a command, copy an issue, list an issue's activity, and create a project from a template. Each calls the host's hooks.
package jetbrains.youtrack.host

import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.Project
import jetbrains.charisma.persistent.asIssue
import jetbrains.charisma.persistent.project.ProjectTemplate
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.charisma.plugin.IssueCopyHandler
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.persistent.isAccessible
import javax.ws.rs.BadRequestException
import javax.ws.rs.ForbiddenException
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.QueryParam

/** A request body: plain JSON values by name. */
typealias Body = Map<String, Any?>

abstract class HostIssuesEndpoints {
    private fun find(id: String): XdIssue = (HostIssues.find(id) ?: throw NotFoundException("No issue $id")).also {
        if (!it.isAccessible(Operation.READ)) throw NotFoundException("No issue $id")
    }

    private fun project(shortName: Any?): XdProject =
        XdProject.findByShortName(shortName as? String ?: throw BadRequestException("project is required")) ?: throw BadRequestException("No project $shortName")

    /** Sets what the body names: summary, project, parent (a readable id or null) and fields by name. */
    private fun XdIssue.update(body: Body) {
        (body["summary"] as? String)?.let { summary = it }
        if (body.containsKey("project")) project = project(body["project"])
        if (body.containsKey("parent")) parent = (body["parent"] as? String)?.let { find(it) }
        @Suppress("UNCHECKED_CAST")
        (body["fields"] as? Map<String, Any?>)?.forEach { (name, value) ->
            HostIssues.setField(this, name, (value as? List<*> ?: listOfNotNull(value)).map { it.toString() })
        }
    }

    /** The project, if the user may create issues in it. */
    private fun creatable(project: XdProject): XdProject = project.also {
        if (!xdLoggedInUser.hasPermissionInProject(Permission.CREATE_ISSUE, it)) throw ForbiddenException("You can't create issues in ${it.shortName}")
    }

    @POST
    fun create(body: Body): Issue {
        val project = creatable(project(body["project"]))
        return HostIssues.create(project, body["summary"] as? String ?: "", xdLoggedInUser).apply { update(body) }.entity.asIssue
    }

    @POST
    @Path("{id}/update")
    fun update(@PathParam("id") id: String, body: Body): Issue {
        val issue = find(id)
        if (!issue.isAccessible(Operation.UPDATE)) throw ForbiddenException("You can't update $id")
        issue.update(body)
        return issue.entity.asIssue
    }

    /** The issues that the query finds for the user. */
    @GET
    fun search(@QueryParam("query") query: String?): List<Issue> =
        HostSearch.search(xdLoggedInUser, query.orEmpty()).map { it.entity.asIssue }

    /** Applies `command` to the issues named in `issues`; answers what was done. */
    @POST
    @Path("commands")
    fun command(body: Body): Map<String, Any?> {
        val issues = (body["issues"] as? List<*>).orEmpty().map { find(it.toString()) }
        return mapOf("done" to HostCommands.apply(xdLoggedInUser, issues, body["command"] as? String ?: ""))
    }

    /** Copies the issue into the project of the body (its own when none), and tells the copy hooks. */
    @POST
    @Path("{id}/copy")
    fun copy(@PathParam("id") id: String, body: Body): Issue {
        val from = find(id)
        val to = creatable(if (body.containsKey("project")) project(body["project"]) else from.project)
        val handlers = ServiceLocator.context!!.getBeansOfType(IssueCopyHandler::class.java).values
        return HostIssues.copy(from, to, xdLoggedInUser, handlers).entity.asIssue
    }

    /** The issue's activity items of the category (`SPRINT`; every one when none). */
    @GET
    @Path("{id}/activities")
    fun activities(@PathParam("id") id: String, @QueryParam("categories") categories: String?): List<Any> =
        HostActivity.activities(find(id).entity, categories)
}

/** Projects made from a template that a plug-in offers (`scrum`, `kanban`), led by the user. */
@Path("projects")
class ProjectsResource {
    @POST
    fun create(body: Body): Project {
        if (!xdLoggedInUser.hasPermission(Permission.CREATE_PROJECT)) throw ForbiddenException("You can't create projects")
        val name = body["template"] as? String ?: throw BadRequestException("template is required")
        val template = ServiceLocator.context!!.getBeansOfType(ProjectTemplate::class.java).values.firstOrNull { it.matches(name) }
            ?: throw BadRequestException("No project template $name")
        val builder = template.getProjectBuilder().apply {
            this.name = body["name"] as? String ?: throw BadRequestException("name is required")
            shortName = body["shortName"] as? String ?: throw BadRequestException("shortName is required")
        }
        return XodusDatabase.wrap(Project::class.java, builder.buildProject().entity)
    }
}
