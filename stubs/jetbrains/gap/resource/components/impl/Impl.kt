// Stand-in for the host's REST framework: sub-resources by property name, singleton roots and read-only values.
package jetbrains.gap.resource.components.impl

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.components.ReadOnlyResourceFactory
import jetbrains.gap.resource.components.ResourceFactory
import jetbrains.gap.resource.components.body
import jetbrains.gap.resource.components.impl.delegate.IterableValueResourceFactory
import jetbrains.gap.resource.components.impl.delegate.SingleValueWithSubResources
import jetbrains.gap.resource.metadata.GapDelegate
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.gap.resource.metadata.Sourced
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.Rest
import javax.ws.rs.ForbiddenException
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import kotlin.reflect.KClass
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty1

/** Serves a property of [entity] at `{path}`: through the resource factory of its delegate, else by the kind of its value. */
interface DelegateBasedSubResourceGetter<T> {
    val entity: Entity

    @Suppress("UNCHECKED_CAST")
    fun doGetSubResource(path: String): Any {
        val target = entity
        val p = Rest.property(target.javaClass, path)?.takeIf { it.name !in setOf("entity", "xdEntity", "wrappedEntity") } ?: throw NotFoundException()
        val delegate = Rest.delegateOf(target, path)
        val meta = MetaData(p, delegate)
        return when (val factory = meta.factory) {
            is ResourceFactory<*, *> -> (factory as ResourceFactory<Any, Any?>).getSubResourceForEntity(target, p as KMutableProperty1<Any, Any?>, meta)
            is ReadOnlyResourceFactory<*, *> ->
                (factory as ReadOnlyResourceFactory<Any, Any?>).getSubResourceForEntity(target, p, meta.filter) ?: throw NotFoundException()
            else -> when (val value = p.get(target)) {
                is Iterable<*> -> IterableValueResourceFactory().getSubResourceForEntity(target, p as KProperty1<Any?, Any?>, meta.filter)
                else -> valueResource(value)
            }
        }
    }

    @Path("{path}")
    fun getSubResource(@PathParam("path") path: String): Any = doGetSubResource(path)
}

/** A plain value served by GET. */
class ValueResource(private val value: Any) {
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun get(): Any = value
}

/** The resource of a value: an entity with its properties, else the plain value; 404 for none. */
internal fun valueResource(value: Any?): Any = when (value) {
    null -> throw NotFoundException()
    is Entity -> SingleValueWithSubResources(value)
    else -> ValueResource(value)
}

/** A resource with no id in its path: GET gives [doGet], POST applies the body through [doApply]. */
interface SingletonRootEntityResource<T : Entity> {
    val baseType: KClass<out T>

    @get:GET
    @get:Produces(MediaType.APPLICATION_JSON)
    val entity: Entity
        get() {
            assertCanAccess()
            return doGet()
        }

    fun doGet(): T
    fun assertCanAccess() {}
    fun assertUpdateAccess() {}

    fun doApply(entity: T): T = doGet().also { it.updateFrom(entity) }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    fun post(entity: Entity?): Entity {
        assertUpdateAccess()
        return doApply(body<T>(entity, baseType))
    }
}

/** Serves [value] by GET; replacers and removers mixed in add PUT and DELETE. */
abstract class ReadOnlyEntity<T : Any>(val value: T) {
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    open fun get(): Any? = value
}

/**
 * Element POST: the body's provided properties must each be updatable, or [assert] decides. A property kept outside
 * the entity (e.g. the user's own flag on it) needs only read access: the entity's updateFrom decides.
 */
internal fun checkUpdate(target: Entity, that: Entity, assert: () -> Unit) {
    val db = target as? DatabaseEntity ?: return assert()
    val props: List<KProperty1<*, *>> = that.provided.mapNotNull { Rest.property(target.javaClass, it) }
    if (props.isEmpty() || !props.all { db.canUpdateProperty(it) || db.canAccess() && keptOutside(db, it) }) assert()
}

private fun keptOutside(db: DatabaseEntity, p: KProperty1<*, *>): Boolean =
    (Rest.delegateOf(db, p.name) as? GapDelegate)?.let { d -> (d.access as? Sourced)?.keptOutside(db, p, d) } == true

/** 403 unless the user may update [value]. */
internal fun assertUpdatable(value: Any?) {
    if (value is DatabaseEntity) value.assertUpdateAccess() else if ((value as? Secured)?.canUpdate() == false) throw ForbiddenException()
}

/** Element POST: reads the body as [value]'s class, checks it (see [checkUpdate]) and hands it to [apply]. */
internal fun <E : Entity> update(value: E, request: Entity?, assert: () -> Unit, apply: (E) -> E = { value.apply { updateFrom(it) } }): E {
    val that = body<E>(request, value.javaClass.kotlin)
    checkUpdate(value, that, assert)
    return apply(that)
}
