/*
 * Serves the agiles REST collection over the Xodus store, mapping persistent XdAgile records to
 * the Agile type. Listing wraps every stored agile through the type mapping. Creation builds a
 * board from a named template when the template argument is given; otherwise it adapts the posted
 * object to a subclass of the base type. A clone endpoint copies an existing board after access
 * checks. Each element resource routes the issue, backlog and subscription sub-paths to dedicated
 * resources, and collection-level updates are refused for guests.
 */
package jetbrains.youtrack.agile.rest

import javax.ws.rs.BadRequestException
import javax.ws.rs.ForbiddenException
import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.core.Context
import javax.ws.rs.core.UriInfo

import jetbrains.charisma.main.gapStoreProvider
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.charisma.persistent.security.UserGroup
import jetbrains.charisma.main.findById
import jetbrains.gap.resource.Entity as GapEntity
import jetbrains.gap.resource.defaultSecurityFilter
import jetbrains.gap.resource.get
import jetbrains.gap.resource.pojo.POJO
import jetbrains.gap.resource.pojo.adapt
import jetbrains.gap.resource.pojo.sourceClazz
import jetbrains.gap.resource.components.impl.entity.RootSequenceElementResource
import jetbrains.gap.resource.components.impl.DelegateBasedSubResourceGetter
import jetbrains.youtrack.agile.Localization
import jetbrains.youtrack.agile.persistence.AgileCloner
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.builder.AgileAccessSettings
import jetbrains.youtrack.agile.persistence.builder.AgileBoardBuilder
import jetbrains.youtrack.agile.settings.Agile
import jetbrains.youtrack.agile.templates.AgileTemplates
import jetbrains.youtrack.api.rest.RestPublic
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.mapping.SimpleTypeMapping
import jetbrains.youtrack.gaprest.db.resource.XodusRootEntitySequenceResource
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.gaprest.filters.ReadWriteTransactional
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.persistent.profile

import kotlin.reflect.KProperty1
import kotlin.sequences.Sequence

import org.springframework.beans.factory.annotation.Autowired

@RestPublic
@Path("agiles")
class AgileResource : XodusRootEntitySequenceResource(
        gapStoreProvider,
        SimpleTypeMapping(XdAgile, Agile::class.java),
        defaultSecurityFilter) {
    /**
     * Injected per request; doCreate reads the template name from it.
     */
    private @Context
    lateinit var args: UriInfo

    @Autowired
    lateinit var agileCloner: AgileCloner

    /**
     * Queries every entity of the XdAgile type with no filtering here, and wraps each one lazily
     * as the sequence is consumed.
     */
    override fun getAll(): Sequence<DatabaseEntity> {
        return transientEntityStore.queryEngine.queryGetAll(XdAgile.entityType).asSequence().map { typeMapping.wrap(it) }
    }

    /**
     * Only guests are rejected here; per-board rights are checked by the element resource and by
     * cloneBoard.
     */
    public override fun assertUpdateAccess() {
        if (xdLoggedInUser.isGuest) {
            throw ForbiddenException(Localization.guestCantUseAgile())
        }
    }

    public override fun doCreate(entity: DatabaseEntity): DatabaseEntity {
        // A non-empty name must match a template exactly, otherwise the request fails with 400; an
        // empty or absent name skips to generic creation.
        val templateName = args["template"]
        if (!templateName.isNullOrEmpty()) {
            val template = AgileTemplates.templates.firstOrNull { it.name == templateName }
                    ?: throw BadRequestException(Localization.noTemplateWithName(templateName ?: ""))

            // When the payload supplies projects, the board is built from them and the template,
            // then the remaining posted fields are copied on top.
            if (entity.provides(Agile::projects)) {
                val value = entity as Agile
                // Setting any visibility, either project-based or a specific group, requires an
                // extra permission check before building.
                if (value.provides(Agile::visibleFor) && (value.visibleForProjectBased || value.visibleFor != null)) {
                    Agile.assertVisibilityAllowed()
                }
                val projects = value.projects.map { find(it).xdEntity }
                // The name is required on this path; a missing name throws NullPointerException.
                val agileName = value.name!!
                // If the payload has a backlog field, its value is used, so an explicit null stays
                // null. If the field is absent, the template derives a backlog from the projects,
                // name and creator.
                val backlog = if (value.provides(Agile::backlog)) (value.backlog?.let { find(it).xdEntity }) else template.getBacklog(projects, agileName, xdLoggedInUser)
                return XodusDatabase.wrap(Agile::class.java, template.apply(AgileBoardBuilder()
                        .withName(agileName)
                        .withProjects(projects)
                        .withCreator(xdLoggedInUser)
                        .withBacklog(backlog)).build().entity)
                        .apply { updateFrom(value) }
            }

            // Without projects in the payload, the template builds from the current user's related
            // projects, and posted fields are not applied.
            return XodusDatabase.wrap(Agile::class.java, template
                    .getAgileBuilder(projectsForNewAgile)
                    .build()
                    .entity)
        }

        // The payload is adapted to the base class, and its concrete source class must be that
        // class or a subclass, otherwise the request fails with 400.
        val clazz = baseType.java
        val value = (entity as POJO).adapt(clazz)
        val actualClazz = sourceClazz(value)
        if (!clazz.isAssignableFrom(actualClazz)) {
            throw BadRequestException(Localization.cantCreateEntityOfType(actualClazz, clazz))
        }
        return this.create(actualClazz).apply { updateFrom(value) }
    }

    @Path("{id}/clone")
    @POST
    fun cloneBoard(@PathParam("id") id: String): Agile {
        assertUpdateAccess()
        val agile = findById(Agile::class, id)
        // The null-propagating chain means that an unknown id and an entity of another type both
        // give 404.
        if (agile?.entity?.persistentEntity?.type != "Agile") {
            throw NotFoundException("Agile $id can not be found")
        }
        // The collection-level guest check runs first, then read access, then update access on
        // this board, before it is copied.
        agile.assertAccess()
        agile.assertUpdateAccess()
        return XodusDatabase.wrap(Agile::class.java, agileCloner.clone(agile.xdEntity).entity)
    }

    /**
     * A project-based flag that is present and true gives project-based settings. Otherwise a
     * supplied group field gives non-project settings holding the group, if it resolves. If
     * neither field is supplied, the result is null.
     */
    private fun getAccessSettings(agile: Agile,
                                  isProjectBased: KProperty1<Agile, Boolean>,
                                  group: KProperty1<Agile, UserGroup?>): AgileAccessSettings? {
        return when {
            agile.provides(isProjectBased) && isProjectBased(agile) ->
                AgileAccessSettings(true)
            agile.provides(group) -> AgileAccessSettings(false).apply {
                group(agile)?.let { find(it) }?.xdEntity?.let { groups.add(it) }
            }
            else -> null
        }
    }

    override fun getElementResource(element: DatabaseEntity): Any {
        // Each element gets an anonymous resource that combines sequence-element behaviour with
        // delegate sub-resource lookup.
        return object : RootSequenceElementResource<DatabaseEntity>(element, this), DelegateBasedSubResourceGetter<DatabaseEntity> {
            override fun assertUpdateAccess() {
                // Update rights come from the board itself, not from the guest-only check used for
                // the collection.
                if ((element as Agile).canUpdate()) {
                    return
                }
                throw ForbiddenException()
            }

            @get:ReadWriteTransactional
            override val entity: GapEntity
                get() = super.entity

            override fun doGetSubResource(path: String): Any {
                // For backlogIssueTree, no backlog gives NullBacklogResource, a flat backlog gives
                // FlatBacklogResource, and any other backlog gives the tree resource. Unlisted
                // paths fall back to the delegate getter.
                return when (path) {
                    "issuesGetter" -> AgileIssuesGetterResource(element as Agile)
                    "backlogIssueTree" -> {
                        (element as Agile).let { if (it.backlog != null) (if (!it.flatBacklog) AgileBacklogTreeResource(it) else FlatBacklogResource(it)) else NullBacklogResource() }
                    }
                    "backlogSubscription" -> AgileBacklogSubscriptionResource(element as Agile)
                    else -> super<DelegateBasedSubResourceGetter>.doGetSubResource(path)
                }
            }

            @Path("{path}")
            override fun getSubResource(@PathParam("path") path: String): Any {
                return super<DelegateBasedSubResourceGetter>.getSubResource(path)
            }
        }
    }

    /**
     * Recomputed from the current user's profile on each access.
     */
    private val projectsForNewAgile: List<XdProject>
        get() {
            return xdLoggedInUser.profile.relatedProjects
        }
}
