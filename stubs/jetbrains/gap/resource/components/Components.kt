// Stand-in for the host's REST framework: the parts a resource is made of (getters, updaters, replacers, removers, creators, sequences).
package jetbrains.gap.resource.components

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.gap.resource.pojo.adapt
import javax.ws.rs.BadRequestException
import javax.ws.rs.DELETE
import javax.ws.rs.ForbiddenException
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.PUT
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response
import kotlin.reflect.KClass
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty1

/** Makes the resource of a writable property of [P]. */
interface ResourceFactory<P, V> {
    fun getSubResourceForEntity(parent: P, property: KMutableProperty1<P, V>, meta: MetaData): Any
}

/** Makes the resource of a property of [P]; [filter] tells which members a user sees. */
interface ReadOnlyResourceFactory<P, V> {
    fun getSubResourceForEntity(parent: P, property: KProperty1<P, V?>, filter: ((P, Any) -> Boolean)?): Any?
}

/** A request body read as [type]: 400 when there is none. */
@Suppress("UNCHECKED_CAST")
internal fun <T> body(entity: Entity?, type: KClass<*>): T = (entity ?: throw BadRequestException("No body")).adapt(type.java) as T

internal fun <T> readable(value: T): T {
    if (value is Secured && !value.canAccess()) throw ForbiddenException()
    return value
}

interface EntityGetter<T> {
    fun doGet(): T?

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun get(): Any? = readable(doGet()) ?: throw NotFoundException()
}

interface EntityUpdater<T : Any> {
    val baseType: KClass<out T>
    fun doApply(entity: T): T

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    fun post(entity: Entity?): Any? = doApply(body<T>(entity, baseType))
}

interface EntityReplacer<T : Any> {
    val baseType: KClass<out T>
    fun assertReplaceAccess()
    fun doSet(value: T?): T?
    fun doReplace(newEntity: T): T = doSet(newEntity) ?: newEntity

    /** PUT replaces the value by the body. */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    fun put(newEntity: Entity?): Entity {
        assertReplaceAccess()
        return doReplace(body<T>(newEntity, baseType)) as Entity
    }
}

interface EntityRemover<T> {
    fun assertDeleteAccess()

    /** Replacers remove by setting null; others may not be deleted. */
    @Suppress("UNCHECKED_CAST")
    fun doDelete(): T? {
        if (this is EntityReplacer<*>) return (this as EntityReplacer<Any>).doSet(null) as T?
        throw javax.ws.rs.NotAllowedException("GET")
    }

    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    fun delete(): Response {
        assertDeleteAccess()
        doDelete()
        return Response.ok().build()
    }
}

interface EntityCreator<T> {
    fun setParent(entity: T)
}

/** A sequence of [T]: GET lists the readable ones, `{id}` is one of them. */
interface SequenceGetter<T> {
    fun getElementResource(element: T): Any
    fun getAll(): Sequence<T>

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun list(): List<T> = getAll().filter { it !is Secured || it.canAccess() }.toList()

    @Path("{id}")
    fun getElement(@PathParam("id") id: String): Any =
        getAll().firstOrNull { (it as? Entity)?.id == id }?.let { getElementResource(readable(it)) } ?: throw NotFoundException()
}
