// Stand-in for the host's REST framework: the REST entity, its access checks and the helpers that copy provided values.
package jetbrains.gap.resource

import com.fasterxml.jackson.databind.JsonNode
import jetbrains.gap.resource.pojo.POJO
import javax.ws.rs.core.UriInfo
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty

/**
 * A REST entity. Read from a request body it is detached: it holds the values that came and
 * remembers which were provided. Made by the server it is live and [provides] says yes to all.
 */
abstract class Entity : POJO {
    internal var detached = false
    internal var detachedId: String? = null
    internal var rawJson: JsonNode? = null
    internal val provided = HashSet<String>()
    internal val detachedValues = HashMap<String, Any?>()

    open val id: String get() = detachedId ?: ""

    /** The simple name of the class the entity is written as (anonymous subclasses count as their parent). */
    val `$type`: String get() = generateSequence<Class<*>>(javaClass) { it.superclass }.first { it.simpleName.isNotEmpty() }.simpleName

    infix fun provides(property: KProperty<*>): Boolean = !detached || property.name in provided

    open fun updateFrom(that: Entity) {}

    internal fun markProvided(name: String, value: Any?) {
        provided += name
        detachedValues[name] = value
    }
}

/** An entity that knows who may read and change it. */
interface Secured {
    fun canAccess(): Boolean
    fun canUpdate(): Boolean
}

/** A marker of the objects that serve an entity over HTTP. */
interface Resource<T>

val defaultSecurityFilter: (Entity) -> Boolean = { (it as? Secured)?.canAccess() ?: true }

operator fun UriInfo.get(name: String): String? = queryParameters.getFirst(name)

/** Copies [p] from [that] when [that] provides it; [value] may compute the value from [that]. */
fun <T : Entity, V> T.apply(that: Entity, p: KMutableProperty1<T, V>, value: (T) -> V = { p.get(it) }) {
    @Suppress("UNCHECKED_CAST")
    if (that.provides(p)) p.set(this, value(that as T))
}

fun <T : Entity, V> apply(target: T, that: Entity, p: KMutableProperty1<T, V>) = target.apply(that, p)

/** Replaces the collection [p] by what [map] makes of [that], when [that] provides it. */
fun <T : Entity, X> T.applyCollection(that: Entity, p: KMutableProperty1<T, out Collection<X>>, map: (T) -> Iterable<X>) {
    @Suppress("UNCHECKED_CAST")
    if (that.provides(p)) (p as KMutableProperty1<T, Any?>).set(this, map(that as T).toList())
}
