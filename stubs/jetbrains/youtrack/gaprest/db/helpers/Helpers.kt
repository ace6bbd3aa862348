// Stand-in for the host's REST framework: delegates of REST entities for links between stored entities.
package jetbrains.youtrack.gaprest.db.helpers

import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.metadata.GapCollection
import jetbrains.gap.resource.metadata.GapProperty
import jetbrains.gap.resource.metadata.ToMany
import jetbrains.gap.resource.metadata.ToOne
import jetbrains.youtrack.gaprest.db.Rest
import jetbrains.youtrack.gaprest.db.XodusDatabase
import kotlin.reflect.KCallable
import kotlin.reflect.KClass
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty1
import kotlin.reflect.jvm.isAccessible

/** A link to one entity, wrapped as [target]. */
fun <T : Any> directed(target: KClass<T>): GapProperty<T?> = GapProperty(ToOne(target))

fun <T : Any> directed_enum(target: KClass<T>): GapProperty<T?> = directed(target)

/** Links to many entities, wrapped as [target]. */
fun <T : Any> directed_many(target: KClass<T>): GapCollection<T> = GapCollection(ToMany(target))

/** The one child kept in the typed entity's [xdProperty]. */
fun <V> child(xdProperty: KMutableProperty1<*, *>): GapProperty<V> = GapProperty(ToOne(null, xdProperty))

/** Children of [target]: the typed entity's [p], else the link named as the property; [oppositeName] is their back-reference. */
@Suppress("UNUSED_PARAMETER")
fun <C : Any> child_many(target: KClass<C>, p: KProperty1<*, *>, oppositeName: String? = null): GapCollection<C> =
    GapCollection(ToMany(target, p, children = true))

/** The parent that holds this entity in its [p]. */
fun <P : Any> parent(p: KProperty1<P, *>): GapProperty<P?> = GapProperty(ToOne(Rest.ownerOf(p), parent = true))

fun <P : Any> parent_many(p: KProperty1<P, *>): GapProperty<P?> = parent(p)

/** The other end of a one-to-one link whose end on [T] is [p]. */
fun <T : Any> bidir(p: KProperty1<T, *>): GapProperty<T?> = GapProperty(ToOne(Rest.ownerOf(p)))

/**
 * Links to many [target] whose opposite end is [oppositeName]; the collection is what [factory] makes
 * of the entity, the link name, the opposite name and [target] (its leading parameters, as it takes them).
 */
fun <T : Any> bidir_collection(target: KClass<T>, oppositeName: String, factory: KCallable<*>): GapCollection<T> =
    GapCollection(ToMany(target, factory = { ref, name ->
        factory.isAccessible = true
        val args = listOf(ref, name, oppositeName, target).take(factory.parameters.size).toTypedArray()
        @Suppress("UNCHECKED_CAST")
        factory.call(*args) as MutableCollection<Any?>
    }))

/** The entity as a REST entity of [c]. */
fun <T> Entity?.kt(c: Class<T>): T? = this?.let { XodusDatabase.wrap(c, it) }
