// Stand-in for the host's REST framework: property delegates of REST entities, bound to a stored entity or detached.
package jetbrains.gap.resource.metadata

import jetbrains.gap.resource.Entity
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.Rest
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdMutableQuery
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KClass
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1
import kotlin.reflect.full.extensionReceiverParameter
import kotlin.reflect.jvm.jvmErasure
import jetbrains.exodus.entitystore.Entity as StoredEntity

interface Delegate<in R, V> : ReadWriteProperty<R, V>

/** A delegate the module writes itself; [name] is the stored name of the property. */
abstract class PropertyDelegate<R, V> : Delegate<R, V> {
    abstract override operator fun getValue(thisRef: R, property: KProperty<*>): V
    abstract override operator fun setValue(thisRef: R, property: KProperty<*>, value: V)
    open fun name(property: KProperty<*>): String = property.name
}

/** What is known of a property of a REST entity: its delegate (with its resource factory and filter). */
class MetaData(val property: KProperty1<*, *>, val delegate: Any?) {
    val factory: Any? get() = (delegate as? GapDelegate)?.factory
    val filter: ((Any?, Any) -> Boolean)? get() = (delegate as? GapDelegate)?.filter
}

/** How a delegate reads and writes a live entity. */
interface Access {
    fun get(ref: Entity, p: KProperty<*>, d: GapDelegate): Any?
    fun set(ref: Entity, p: KProperty<*>, d: GapDelegate, value: Any?): Unit = throw UnsupportedOperationException("${p.name} is read-only")
}

/** A delegate of the framework: on a detached entity it keeps the value that came with the request. */
abstract class GapDelegate(internal val access: Access) {
    internal var dbName: String? = null
    internal var factory: Any? = null
    internal var filter: ((Any?, Any) -> Boolean)? = null

    /** The stored name: the one a wrap with db names gave, else [by]'s, else the Kotlin name. */
    fun name(ref: Entity, p: KProperty<*>): String = (ref as? DatabaseEntity)?.mappedName(p.name) ?: dbName ?: p.name

    internal fun read(thisRef: Any?, p: KProperty<*>): Any? {
        val ref = thisRef as Entity
        if (ref.detached) return if (p.name in ref.provided) ref.detachedValues[p.name] else Rest.defaultOf(p.returnType)
        return access.get(ref, p, this)
    }

    internal fun write(thisRef: Any?, p: KProperty<*>, value: Any?) {
        val ref = thisRef as Entity
        if (ref.detached) ref.markProvided(p.name, value) else access.set(ref, p, this, value)
    }
}

class GapProperty<V>(access: Access) : GapDelegate(access), Delegate<Any?, V> {
    @Suppress("UNCHECKED_CAST")
    override operator fun getValue(thisRef: Any?, property: KProperty<*>): V = read(thisRef, property) as V
    override operator fun setValue(thisRef: Any?, property: KProperty<*>, value: V) = write(thisRef, property, value)

    fun by(name: String): GapProperty<V> = apply { dbName = name }
    fun resource(factory: Any): GapProperty<V> = apply { this.factory = factory }
}

/** A collection property: reads give a live collection, a write replaces the members. */
class GapCollection<C>(access: Access) : GapDelegate(access) {
    @Suppress("UNCHECKED_CAST")
    operator fun getValue(thisRef: Any?, property: KProperty<*>): MutableCollection<C> {
        val value = read(thisRef, property) as Collection<C>? ?: ArrayList()
        val f = filter ?: return value as? MutableCollection<C> ?: ArrayList(value)
        val live = value as? MutableCollection<C> ?: return ArrayList(value.filter { f(thisRef, it as Any) })
        return FilteredCollection(live) { f(thisRef, it as Any) }
    }

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Collection<C>) = write(thisRef, property, value)

    fun by(name: String): GapCollection<C> = apply { dbName = name }
    fun resource(factory: Any): GapCollection<C> = apply { this.factory = factory }
    fun filter(f: (Any?, Any) -> Boolean): GapCollection<C> = apply { filter = f }
}

/** A stored simple property read through [read] and written through [write]. */
class Stored(private val read: (Any?) -> Any?, private val write: (Any?) -> Comparable<*>? = { it as Comparable<*>? }) : Access {
    override fun get(ref: Entity, p: KProperty<*>, d: GapDelegate): Any? = read((ref as DatabaseEntity).entity.getProperty(d.name(ref, p)))
    override fun set(ref: Entity, p: KProperty<*>, d: GapDelegate, value: Any?) {
        val entity = (ref as DatabaseEntity).entity
        val stored = write(value)
        if (stored == null) entity.deleteProperty(d.name(ref, p)) else entity.setProperty(d.name(ref, p), stored)
    }
}

/** Reads through what [source] gives: a property delegate, a property of the typed entity, or a value. */
class Sourced(private val source: (() -> Any?)?, private val default: Any? = null) : Access {
    private var resolved = false
    private var src: Any? = null
    private var value: Any? = null
    private var hasValue = false

    private fun source(ref: Entity, p: KProperty<*>, d: GapDelegate): Any? {
        if (!resolved) {
            src = source?.invoke() ?: (ref as? DatabaseEntity)?.takeIf { it.isBound }?.let { Rest.xdProperty(it.xdEntity, d.name(ref, p)) }
            resolved = true
        }
        return src
    }

    /** Whether the value is an extension property of the typed entity: kept outside it (e.g. per user), not its own data. */
    internal fun keptOutside(ref: Entity, p: KProperty<*>, d: GapDelegate): Boolean = (source(ref, p, d) as? KProperty1<*, *>)?.extensionReceiverParameter != null

    @Suppress("UNCHECKED_CAST")
    override fun get(ref: Entity, p: KProperty<*>, d: GapDelegate): Any? = when (val s = source(ref, p, d)) {
        is PropertyDelegate<*, *> -> (s as PropertyDelegate<Any?, Any?>).getValue(ref, p)
        is KProperty1<*, *> -> Rest.toRest((s as KProperty1<Any, Any?>).get((ref as DatabaseEntity).xdEntity), p.returnType)
        else -> if (hasValue) value else if (s == null && source == null) default ?: Rest.defaultOf(p.returnType) else s
    }

    @Suppress("UNCHECKED_CAST")
    override fun set(ref: Entity, p: KProperty<*>, d: GapDelegate, value: Any?) {
        when (val s = source(ref, p, d)) {
            is PropertyDelegate<*, *> -> (s as PropertyDelegate<Any?, Any?>).setValue(ref, p, value)
            is KProperty1<*, *> -> Rest.setXd((ref as DatabaseEntity).xdEntity, s as KProperty1<Any, Any?>, value)
            else -> {
                this.value = value
                hasValue = true
            }
        }
    }
}

/** A value computed by [block], each time or once. */
class Computed(private val block: () -> Any?, private val once: Boolean) : Access {
    private var value: Any? = null
    private var done = false
    override fun get(ref: Entity, p: KProperty<*>, d: GapDelegate): Any? {
        if (once && done) return value
        return Rest.toRest(block(), p.returnType).also {
            value = it
            done = true
        }
    }
}

/** A link to one entity: through [xdProperty] if given, else found by name (or for a parent, by type). */
class ToOne(private val target: KClass<*>?, private val xdProperty: KProperty1<*, *>? = null, private val parent: Boolean = false) : Access {
    private fun prop(ref: DatabaseEntity, p: KProperty<*>, d: GapDelegate): KProperty1<Any, Any?>? {
        @Suppress("UNCHECKED_CAST")
        xdProperty?.let { return it as KProperty1<Any, Any?> }
        val xd = ref.xdEntity
        Rest.xdProperty(xd, d.name(ref, p))?.let { return it }
        if (!parent) return null
        val xdTarget = Rest.xdClassOf(targetOf(p)) ?: return null
        return Rest.xdProperties(xd).firstOrNull { xdTarget.java.isAssignableFrom(it.returnType.jvmErasure.java) }
    }

    private fun targetOf(p: KProperty<*>): KClass<*> = target ?: p.returnType.jvmErasure

    override fun get(ref: Entity, p: KProperty<*>, d: GapDelegate): Any? {
        val db = ref as DatabaseEntity
        val value: Any? = prop(db, p, d)?.get(db.xdEntity) ?: db.entity.getLink(d.name(ref, p))
        return Rest.wrapAs(value, targetOf(p))
    }

    override fun set(ref: Entity, p: KProperty<*>, d: GapDelegate, value: Any?) {
        val db = ref as DatabaseEntity
        val prop = prop(db, p, d)
        if (prop != null) Rest.setXd(db.xdEntity, prop, value)
        else db.entity.setLink(d.name(ref, p), (Rest.toXdValue(value) as XdEntity?)?.entity)
    }
}

/** Links to many entities of [target]: through [xdProperty] if given, else found by name; or made by [factory]. */
class ToMany(private val target: KClass<*>, private val xdProperty: KProperty1<*, *>? = null, private val children: Boolean = false,
             private val factory: ((DatabaseEntity, String) -> MutableCollection<Any?>)? = null) : Access {
    @Suppress("UNCHECKED_CAST")
    private fun xdProp(ref: DatabaseEntity, name: String): KProperty1<Any, Any?>? {
        val xd = ref.xdEntity
        xdProperty?.let { p -> Rest.xdProperties(xd).firstOrNull { it.name == p.name } }?.let { return it }
        return Rest.xdProperty(xd, name)
    }

    override fun get(ref: Entity, p: KProperty<*>, d: GapDelegate): Any? {
        val db = ref as DatabaseEntity
        val name = d.name(ref, p)
        factory?.let { return it(db, name) }
        return LinkCollection(
            items = {
                val links = xdProp(db, name)?.get(db.xdEntity) ?: db.entity.getLinks(name)
                Rest.entitiesOf(links).map { Rest.wrapAs(it, target) }
            },
            add = { add(db, name, it) },
            remove = { remove(db, name, it) })
    }

    private fun add(db: DatabaseEntity, name: String, element: Any?) {
        val xd = Rest.toXdValue(element) as XdEntity
        @Suppress("UNCHECKED_CAST")
        when (val links = xdProp(db, name)?.get(db.xdEntity)) {
            is XdMutableQuery<*> -> (links as XdMutableQuery<XdEntity>).add(xd)
            else -> db.entity.addLink(name, xd.entity)
        }
    }

    private fun remove(db: DatabaseEntity, name: String, element: Any?) {
        val xd = Rest.toXdValue(element) as XdEntity
        @Suppress("UNCHECKED_CAST")
        when (val links = xdProp(db, name)?.get(db.xdEntity)) {
            is XdMutableQuery<*> -> (links as XdMutableQuery<XdEntity>).remove(xd)
            else -> db.entity.deleteLink(name, xd.entity)
        }
        if (children && !xd.isRemoved) xd.delete()
    }

    @Suppress("UNCHECKED_CAST")
    override fun set(ref: Entity, p: KProperty<*>, d: GapDelegate, value: Any?) {
        val current = get(ref, p, d) as MutableCollection<Any?>
        Rest.replace(current, (value as Iterable<Any?>? ?: emptyList()).map { Rest.found(it) })
    }
}

/** The members of a live collection that pass [accept]; adding and removing change [live]. */
class FilteredCollection<C>(private val live: MutableCollection<C>, private val accept: (C) -> Boolean) : AbstractMutableCollection<C>() {
    override val size: Int get() = live.count(accept)
    override fun add(element: C): Boolean = live.add(element)
    override fun remove(element: C): Boolean = live.remove(element)
    override fun contains(element: C): Boolean = accept(element) && live.contains(element)
    override fun iterator(): MutableIterator<C> = removingIterator(live.filter(accept).iterator()) { live.remove(it) }
}

/** An iterator over [items] whose remove() hands the last item to [onRemove]. */
fun <C> removingIterator(items: Iterator<C>, onRemove: (C) -> Unit): MutableIterator<C> = object : MutableIterator<C> {
    private var last: C? = null
    override fun hasNext() = items.hasNext()
    override fun next(): C = items.next().also { last = it }
    @Suppress("UNCHECKED_CAST")
    override fun remove() = onRemove(last as C)
}

/** A live collection: [items] reads the members, [add] and [remove] change them. */
class LinkCollection<C>(private val items: () -> List<C>, private val add: (C) -> Unit, private val remove: (C) -> Unit) : AbstractMutableCollection<C>() {
    override val size: Int get() = items().size
    override fun add(element: C): Boolean {
        if (contains(element)) return false
        add.invoke(element)
        return true
    }

    override fun contains(element: C): Boolean = items().contains(element)
    override fun remove(element: C): Boolean {
        if (!contains(element)) return false
        remove.invoke(element)
        return true
    }

    override fun iterator(): MutableIterator<C> = removingIterator(items().iterator(), remove)
}

abstract class DelegateProvider<T> : Entity() {
    open val wrappedEntity: StoredEntity? get() = null
    open val entityLocalId: Long get() = wrappedEntity?.id?.localId ?: -1
    override val id: String get() = wrappedEntity?.toIdString() ?: detachedId ?: ""

    /** The live counterpart of a detached entity; one that holds its value finds itself. */
    @Suppress("UNCHECKED_CAST")
    open fun doFind(): T = this as T

    fun <V> doCreateNullableDelegate(default: V?): Delegate<T, V?> = GapProperty(Sourced(null, default))

    /** Turns a detached entity live, keeping its provided values. */
    internal fun makeLive() {
        if (!detached) return
        detached = false
        for ((name, value) in detachedValues) {
            @Suppress("UNCHECKED_CAST")
            val p = Rest.property(javaClass, name) as? KMutableProperty1<Any, Any?> ?: continue
            try {
                p.set(this, value)
            } catch (e: UnsupportedOperationException) {
            }
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        val mine = wrappedEntity ?: return false
        return other is DelegateProvider<*> && other.wrappedEntity?.id == mine.id &&
            (javaClass.isAssignableFrom(other.javaClass) || other.javaClass.isAssignableFrom(javaClass))
    }

    override fun hashCode(): Int = wrappedEntity?.id?.hashCode() ?: System.identityHashCode(this)
}

fun string(): GapProperty<String?> = GapProperty(Stored({ it as String? }))
fun boolean(): GapProperty<Boolean> = GapProperty(Stored({ it as Boolean? ?: false }))
fun integer(): GapProperty<Int> = GapProperty(Stored({ (it as Number?)?.toInt() ?: 0 }))

/** [source] gives a property delegate, a property of the typed entity, or the initial value. */
fun <V> delegate(source: () -> Any?): GapProperty<V> = GapProperty(Sourced(source))

/** By name: the typed entity's property of the same name, else a value kept on the REST entity. */
fun <V> nullableDelegate(): GapProperty<V> = GapProperty(Sourced(null))

fun <V> nullableDelegate(source: Any?): GapProperty<V> = delegate { source }

fun <V> nullableDelegate(source: () -> Any?): GapProperty<V> = delegate(source)

/** Computed on each read. */
fun <V> readOnlyDelegate(block: () -> V): GapProperty<V> = GapProperty(Computed(block, false))

fun <V> readOnlyDelegate(factory: Any, block: () -> V): GapProperty<V> = readOnlyDelegate(block).resource(factory)

/** Computed on the first read of each REST entity. */
fun <V> cachingReadOnlyDelegate(block: () -> V): GapProperty<V> = GapProperty(Computed(block, true))

/** A view that a request updates through its own updateFrom. */
fun <V> editableDelegate(block: () -> V): GapProperty<V> = cachingReadOnlyDelegate(block)

/** The parent of a child that the parent's [p] holds among many. */
fun <P : Any> parent_many(p: KProperty1<P, *>): GapProperty<P?> = jetbrains.youtrack.gaprest.db.helpers.parent(p)
