// Stand-in for the host's REST framework: finding, creating and saving REST entities, and typed queries as iterables.
package jetbrains.youtrack.gaprest.db.util

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.GapDelegate
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.Rest
import jetbrains.youtrack.gaprest.db.XodusDatabase
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.xdType
import javax.ws.rs.ForbiddenException
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty1
import kotlin.reflect.full.isSubclassOf
import kotlin.reflect.jvm.isAccessible
import kotlin.reflect.jvm.jvmErasure

/** A REST entity over one of a fixed set of stored values (an enumeration). */
abstract class EnumXdEntity : DatabaseEntity()

fun <T : XdEntity> XdQuery<T>.asIterable(): Iterable<T> = asSequence().asIterable()

/** The stored counterpart of a detached REST entity (by its id); a live one is itself. */
@Suppress("UNCHECKED_CAST")
fun <T : Entity> T.find(): T = Rest.found(this) as T

@JvmName("findOf")
fun <T : Entity> find(t: T): T = t.find()

/** As [find]; 403 when the user may not read it. */
fun <T : Entity> T.findSecured(): T = find().also { if ((it as? Secured)?.canAccess() == false) throw ForbiddenException() }

/** A live entity made from a detached one: a new stored entity with its provided values. */
@Suppress("UNCHECKED_CAST")
fun <T : Entity> T.create(): T {
    if (this !is DatabaseEntity) return also { (it as? DelegateProvider<*>)?.makeLive() }
    return newStored(javaClass).also { it.updateFrom(this) } as T
}

/** A new stored entity of the typed entity class of [c], wrapped as [c]. */
fun newStored(c: Class<*>): DatabaseEntity {
    val xdClass = Rest.xdClassOf(c.kotlin) ?: throw IllegalStateException("${c.simpleName} has no typed entity")
    return XodusDatabase.wrap(c, xdClass.xdType().new().entity) as DatabaseEntity
}

/** The stored side of a typed value: entities of typed entities, others as they are. */
fun Any.fromXdEntity(): Any? = when (this) {
    is XdEntity -> entity
    is XdQuery<*> -> Rest.entitiesOf(this).map { (it as XdEntity).entity }
    is Iterable<*> -> map { (it as? XdEntity)?.entity ?: it }
    else -> this
}

/** Copies the link [property] from [that] when provided, finding the linked entity by its id. */
fun <T : DatabaseEntity> T.applyLink(that: Entity, property: KMutableProperty1<T, out DatabaseEntity?>) {
    if (!that.provides(property)) return
    @Suppress("UNCHECKED_CAST")
    val p = property as KMutableProperty1<T, DatabaseEntity?>
    p.set(this, p.get(that as T)?.find())
}

/**
 * Saves a detached child as a new stored entity under [parent], then applies its values. [prop] is the
 * parent's property that holds it, the child's property that points to the parent, or such a property
 * of their typed entities.
 */
fun <C : DatabaseEntity> C.saveChild(parent: DatabaseEntity, prop: KProperty1<*, *>): C {
    @Suppress("UNCHECKED_CAST")
    val child = newStored(javaClass) as C
    link(child, parent, prop)
    child.updateFrom(this)
    return child
}

@JvmName("saveChildOf")
fun <C : DatabaseEntity> saveChild(child: C, parent: DatabaseEntity, prop: KProperty1<*, *>): C = child.saveChild(parent, prop)

@Suppress("UNCHECKED_CAST")
private fun link(child: DatabaseEntity, parent: DatabaseEntity, prop: KProperty1<*, *>) {
    val owner = Rest.ownerOf(prop).java
    val p = prop as KProperty1<Any, Any?>
    p.isAccessible = true
    val target: Any = when {
        owner.isInstance(child) -> child
        owner.isInstance(parent) -> parent
        owner.isInstance(child.xdEntity) -> child.xdEntity
        owner.isInstance(parent.xdEntity) -> parent.xdEntity
        else -> throw IllegalArgumentException("${prop.name} links neither ${child.`$type`} nor ${parent.`$type`}")
    }
    val other: Any = when (target) {
        child -> parent
        parent -> child
        child.xdEntity -> parent.xdEntity
        else -> child.xdEntity
    }
    val current = if (target is Entity && p.getDelegate(target) !is GapDelegate) null else p.get(target)
    when {
        current is MutableCollection<*> -> (current as MutableCollection<Any?>).add(other)
        target is XdEntity -> Rest.setXd(target, p, other)
        p is KMutableProperty1<Any, Any?> && p.returnType.jvmErasure.isSubclassOf(Collection::class) -> p.set(target, listOf(other))
        p is KMutableProperty1<Any, Any?> -> p.set(target, other)
        else -> throw IllegalArgumentException("${prop.name} can't be set")
    }
}
