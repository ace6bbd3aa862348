// Stand-in for the host's REST framework: elements of root sequences, and child collections with their elements.
package jetbrains.gap.resource.components.impl.entity

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.components.EntityCreator
import jetbrains.gap.resource.components.SequenceGetter
import jetbrains.gap.resource.components.body
import jetbrains.gap.resource.components.impl.assertUpdatable
import jetbrains.gap.resource.components.impl.update
import jetbrains.gap.resource.components.readable
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.util.create
import jetbrains.youtrack.gaprest.db.util.saveChild
import javax.ws.rs.DELETE
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1
import kotlin.reflect.jvm.jvmErasure

/** One element of a root sequence: GET reads it, POST updates it, DELETE deletes it. */
open class RootSequenceElementResource<T : Entity>(val element: T, val parent: SequenceGetter<T>) {
    @get:GET
    @get:Produces(MediaType.APPLICATION_JSON)
    open val entity: Entity get() = readable(element)

    open fun assertUpdateAccess() = assertUpdatable(element)

    open fun assertDeleteAccess() {
        (element as? DatabaseEntity)?.assertDeleteAccess() ?: assertUpdateAccess()
    }

    open fun doApply(entity: T): T = element.also { it.updateFrom(entity) }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    open fun post(body: Entity?): Entity = update(readable(element), body, ::assertUpdateAccess, ::doApply)

    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    open fun delete(): Response {
        readable(element)
        assertDeleteAccess()
        (element as? DatabaseEntity)?.delete() ?: throw javax.ws.rs.NotAllowedException("GET")
        return Response.ok().build()
    }
}

/**
 * The collection [ownerProperty] of [ownerEntity]: GET lists it, POST adds the body (through [doApply] and [doCreate]),
 * `{id}` is an element, whose DELETE goes through [doDelete].
 */
abstract class ChildEntitySequenceResource<P, E : Entity>(
    internal val ownerEntity: Entity?, internal val ownerProperty: KProperty1<*, *>, internal val ownerMeta: MetaData
) {
    @Suppress("UNCHECKED_CAST")
    open val elements: Collection<E> get() = ((ownerProperty as KProperty1<Any, Any?>).get(readable(ownerEntity!!)) as Iterable<E>? ?: emptyList()).toList()

    @Suppress("UNCHECKED_CAST")
    val elementType: KClass<out E> get() = (ownerProperty.returnType.arguments.firstOrNull()?.type?.jvmErasure ?: Entity::class) as KClass<out E>

    open fun getElementResource(element: E): Any = ChildEntitySequenceElementResource(element, this, ownerMeta)

    /** A new element: a stored child of [ownerEntity] when both are stored entities, else a live copy of the body. */
    open fun doCreate(entity: E): E {
        val parent = ownerEntity
        return if (entity is DatabaseEntity && parent is DatabaseEntity) entity.saveChild(parent, ownerProperty) else entity.create()
    }

    open fun doDelete(entity: E) {
        (entity as? DatabaseEntity)?.delete()
    }

    /** What [doCreate] returns joins the collection, unless it is there already. */
    @Suppress("UNCHECKED_CAST")
    open fun doApply(entity: E): E {
        (this as? EntityCreator<E>)?.setParent(entity)
        return doCreate(entity).also { if (it !in elements) ((ownerProperty as KProperty1<Any, Any?>).get(ownerEntity!!) as MutableCollection<E>).add(it) }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    open fun list(): List<E> = elements.filter { it !is Secured || it.canAccess() }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    open fun post(body: Entity?): Entity {
        assertUpdate()
        return doApply(body<E>(body, elementType))
    }

    @Path("{id}")
    open fun getElement(@PathParam("id") id: String): Any =
        elements.firstOrNull { it.id == id }?.let { getElementResource(readable(it)) } ?: throw NotFoundException()

    internal fun assertUpdate() = assertUpdatable(ownerEntity)
}

/** An element of a child collection: GET reads it, POST updates it, DELETE removes it from the collection. */
open class ChildEntitySequenceElementResource<P, E : Entity>(val element: E, val parent: ChildEntitySequenceResource<P, E>, val meta: MetaData) {
    @get:GET
    @get:Produces(MediaType.APPLICATION_JSON)
    open val entity: Entity get() = readable(element)

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    open fun post(body: Entity?): Entity = update(element, body, parent::assertUpdate)

    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    open fun delete(): Response {
        parent.assertUpdate()
        parent.doDelete(element)
        return Response.ok().build()
    }
}
