// Stand-in for the host's REST framework: resources of single values and of iterable values of a property.
package jetbrains.gap.resource.components.impl.delegate

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.components.ReadOnlyResourceFactory
import jetbrains.gap.resource.components.impl.DelegateBasedSubResourceGetter
import jetbrains.gap.resource.components.impl.assertUpdatable
import jetbrains.gap.resource.components.impl.update
import jetbrains.gap.resource.components.impl.valueResource
import jetbrains.gap.resource.components.readable
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import kotlin.reflect.KProperty1

/** One entity: GET reads it, POST updates it from the body, `{path}` serves its properties. */
open class SingleValueWithSubResources(private val value: Entity) : DelegateBasedSubResourceGetter<Entity> {
    @get:GET
    @get:Produces(MediaType.APPLICATION_JSON)
    override val entity: Entity get() = readable(value)

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    open fun post(body: Entity?): Entity = update(value, body, { assertUpdatable(value) })
}

/** The members of the iterable property [ownerProperty] of [ownerEntity]: GET lists the readable ones, `{id}` is one of them. */
abstract class IterableValueWithSubResources<P, E>(internal val ownerEntity: Entity, internal val ownerProperty: KProperty1<*, *>) {
    @Suppress("UNCHECKED_CAST")
    open val values: Iterable<E> get() = ((ownerProperty as KProperty1<Any, Any?>).get(readable(ownerEntity)) as Iterable<E>?) ?: emptyList()

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    open fun list(): List<E> = values.filter { it !is Secured || it.canAccess() }

    @Path("{id}")
    open fun getElementById(@PathParam("id") id: String): Any =
        values.firstOrNull { (it as? Entity)?.id == id }?.let { getElementResource(readable(it)) } ?: throw NotFoundException()

    open fun getElementResource(element: E): Any = valueResource(element)
}

class IterableValueResourceFactory : ReadOnlyResourceFactory<Any?, Any?> {
    override fun getSubResourceForEntity(parent: Any?, property: KProperty1<Any?, Any?>, filter: ((Any?, Any) -> Boolean)?): Any =
        object : IterableValueWithSubResources<Any?, Any?>(parent as Entity, property) {
            override val values: Iterable<Any?> get() = super.values.filter { it != null && (filter == null || filter(parent, it)) }
        }
}

class SingleValueResourceFactory : ReadOnlyResourceFactory<Any?, Any?> {
    override fun getSubResourceForEntity(parent: Any?, property: KProperty1<Any?, Any?>, filter: ((Any?, Any) -> Boolean)?): Any =
        valueResource(property.get(readable(parent)))
}
