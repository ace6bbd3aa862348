/*
 * Exposes the logged-in user's agile profile as one REST entity at agileUserProfile. GET wraps the
 * profile the service returns for the current user. Access checks, apply, POST and sub-resource
 * lookup pass through to the inherited singleton-resource and delegate-getter behaviour.
 */
package jetbrains.youtrack.agile.rest

import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.impl.DelegateBasedSubResourceGetter
import jetbrains.gap.resource.components.impl.SingletonRootEntityResource
import jetbrains.youtrack.gaprest.filters.ReadWriteTransactional
import jetbrains.charisma.persistent.xdLoggedInUser

import kotlin.reflect.KClass

@Path("agileUserProfile")
class AgileProfileResource : SingletonRootEntityResource<AgileUserProfile>,
        DelegateBasedSubResourceGetter<AgileUserProfile> {

    override val baseType: KClass<out AgileUserProfile>
        get() = AgileUserProfile::class

    /**
     * Resolving the entity is annotated read-write transactional, so it runs in a transaction that
     * allows writes.
     */
    @get:ReadWriteTransactional
    override val entity: Entity
        get() = super.entity

    /**
     * No user id is taken from the request, so each caller only reaches their own profile.
     */
    override fun doGet(): AgileUserProfile {
        return AgileUserProfile(agileProfileService.getProfile(xdLoggedInUser))
    }

    override fun assertCanAccess() {
        super.assertCanAccess()
    }

    override fun assertUpdateAccess() {
        super.assertUpdateAccess()
    }

    override fun doApply(entity: AgileUserProfile): AgileUserProfile {
        return super.doApply(entity)
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    override fun post(entity: Entity?): Entity {
        return super.post(entity)
    }

    override fun doGetSubResource(path: String): Any {
        // Both supertypes declare this member, so the delegate-based getter is named explicitly.
        return super<DelegateBasedSubResourceGetter>.doGetSubResource(path)
    }

    @Path("{path}")
    override fun getSubResource(@PathParam("path") path: String): Any {
        return super<DelegateBasedSubResourceGetter>.getSubResource(path)
    }
}
