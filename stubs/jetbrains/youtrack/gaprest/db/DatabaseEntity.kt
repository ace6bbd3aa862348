// Stand-in for the host's REST framework: REST entities bound to stored entities, and the wrapping of stored entities.
package jetbrains.youtrack.gaprest.db

import jetbrains.charisma.main.findById
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.PersistentEntityId
import jetbrains.exodus.query.QueryEngine
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.removingIterator
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.order.EntityContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.XdModel
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.toXd
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import javax.ws.rs.BadRequestException
import javax.ws.rs.ForbiddenException
import javax.ws.rs.NotFoundException
import kotlin.reflect.KClass
import kotlin.reflect.full.instanceParameter
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty1
import kotlin.reflect.KType
import kotlin.reflect.KTypeParameter
import kotlin.reflect.full.allSupertypes
import kotlin.reflect.full.withNullability
import kotlin.reflect.full.isSubclassOf
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible
import kotlin.reflect.jvm.jvmErasure
import jetbrains.gap.resource.Entity as RestEntity

/** A REST entity over a stored entity. Built by [XodusDatabase.wrap]; read from a request it is detached until found. */
abstract class DatabaseEntity : DelegateProvider<DatabaseEntity>(), Secured, EntityContainer {
    internal var boundEntity: TransientEntity? = null
    private var dbNames: Map<String, String> = emptyMap()

    val isBound: Boolean get() = boundEntity != null

    val entity: TransientEntity get() = boundEntity ?: throw IllegalStateException("${javaClass.simpleName} is not a stored entity")

    override fun getEntity(): Entity = entity

    open val xdEntity: XdEntity get() = entity.toXd()

    override val wrappedEntity: Entity? get() = boundEntity

    override fun canAccess(): Boolean = true
    override fun canUpdate(): Boolean = canAccess()
    open fun canUpdateProperty(property: KProperty1<*, *>): Boolean = canUpdate()

    fun assertAccess() {
        if (!canAccess()) throw ForbiddenException("You can't read $`$type` $id")
    }

    open fun assertUpdateAccess() {
        if (!canUpdate()) throw ForbiddenException("You can't update $`$type` $id")
    }

    open fun assertDeleteAccess() {
        if (!canUpdate()) throw ForbiddenException("You can't delete $`$type` $id")
    }

    /** The stored entity of a detached one's id, wrapped as this class; 404 when there is none of this type. */
    override fun doFind(): DatabaseEntity {
        if (isBound) return this
        val id = detachedId?.takeIf { it.isNotEmpty() } ?: throw BadRequestException("${`$type`} without id")
        return findById(javaClass.kotlin, id) ?: throw NotFoundException("${`$type`} $id not found")
    }

    fun delete() {
        xdEntity.delete()
    }

    internal fun bind(entity: Entity, names: List<String> = emptyList()): DatabaseEntity {
        boundEntity = entity as TransientEntity
        detached = false
        if (names.isNotEmpty()) dbNames = Rest.delegatedNames(javaClass).zip(names).toMap()
        return this
    }

    internal fun mappedName(name: String): String? = dbNames[name]
}

/** A live collection of stored entities wrapped as [T]. */
interface DatabaseEntities<T : RestEntity> : MutableCollection<T> {
    val entityType: KClass<out T>
    val iterable: Iterable<Entity>
    val queryEngine: QueryEngine

    fun wrapTarget(type: KClass<out T>, entity: Entity): T = XodusDatabase.wrap(type, entity)

    override val size: Int get() = iterable.count()
    override fun isEmpty(): Boolean = !iterable.iterator().hasNext()
    override fun contains(element: T): Boolean = (element as? DatabaseEntity)?.takeIf { it.isBound }?.let { e -> queryEngine.contains(iterable, e.entity) } ?: false
    override fun containsAll(elements: Collection<T>): Boolean = elements.all { contains(it) }
    override fun addAll(elements: Collection<T>): Boolean = elements.map { add(it) }.any { it }
    override fun removeAll(elements: Collection<T>): Boolean = elements.map { remove(it) }.any { it }
    override fun retainAll(elements: Collection<T>): Boolean = removeAll(filter { it !in elements })

    override fun iterator(): MutableIterator<T> = removingIterator(iterable.map { wrapTarget(entityType, it) }.iterator()) { remove(it) }
}

fun contains(queryEngine: QueryEngine, iterable: Iterable<Entity>, entity: Entity): Boolean = queryEngine.contains(iterable, entity)

object XodusDatabase {
    /** [e] as a REST entity of [c]; for an abstract [c], of the subclass whose typed entity [e] is. */
    fun <T> wrap(c: Class<T>, e: Entity): T {
        @Suppress("UNCHECKED_CAST")
        return wrap((c as Class<Any>).kotlin, e) as T
    }

    /** As [wrap]; the delegated properties of [c], in order, read and write the stored names [dbNames]. */
    fun <T : Any> wrap(c: KClass<T>, e: Entity, vararg dbNames: String): T {
        val klass = Rest.concreteFor(c, e)
        @Suppress("UNCHECKED_CAST")
        return (Rest.instantiate(klass) as DatabaseEntity).bind(e, dbNames.toList()) as T
    }
}

/** The conversions and look-ups the REST framework does over the store. */
object Rest {
    private val properties = ConcurrentHashMap<Class<*>, List<KProperty1<Any, Any?>>>()
    private val packages = ConcurrentHashMap<String, List<Class<*>>>()
    val known: MutableSet<Class<*>> = ConcurrentHashMap.newKeySet()

    fun defaultOf(type: KType): Any? = if (type.isMarkedNullable) null else when (type.jvmErasure) {
        Boolean::class -> false
        Int::class -> 0
        Long::class -> 0L
        String::class -> ""
        Collection::class, MutableCollection::class, List::class, MutableList::class, Iterable::class, MutableIterable::class -> ArrayList<Any?>()
        Set::class, MutableSet::class -> LinkedHashSet<Any?>()
        else -> null
    }

    /** Public member properties of a class, readable by reflection. */
    @Suppress("UNCHECKED_CAST")
    fun propertiesOf(c: Class<*>): List<KProperty1<Any, Any?>> = properties.getOrPut(c) {
        try {
            (c.kotlin.memberProperties as Collection<KProperty1<Any, Any?>>).onEach { it.isAccessible = true }.toList()
        } catch (e: Throwable) {
            emptyList()
        }
    }

    fun property(c: Class<*>, name: String): KProperty1<Any, Any?>? = propertiesOf(c).firstOrNull { it.name == name }

    fun xdProperties(xd: XdEntity) = propertiesOf(xd.javaClass)

    /** The typed entity's property of Kotlin name [name], else the one stored under [name]. */
    fun xdProperty(xd: XdEntity, name: String): KProperty1<Any, Any?>? = xdProperties(xd).let { all ->
        all.firstOrNull { it.name == name } ?: all.firstOrNull { XdModel.dbName(xd.javaClass.kotlin, it) == name && it.name != "entity" }
    }

    /** The delegate of [obj]'s property [name], declared in its class or a superclass. */
    fun delegateOf(obj: Any, name: String): Any? = generateSequence<Class<*>>(obj.javaClass) { it.superclass }
        .mapNotNull { c -> c.declaredFields.firstOrNull { it.name == "$name\$delegate" } }.firstOrNull()
        ?.let { it.isAccessible = true; it.get(obj) }

    /** [type] with the type parameters of [klass]'s superclasses replaced by their arguments. */
    fun resolve(type: KType, klass: KClass<*>): KType {
        val param = type.classifier as? KTypeParameter ?: return type
        for (s in klass.allSupertypes) {
            val index = (s.classifier as? KClass<*>)?.typeParameters?.indexOf(param) ?: -1
            if (index >= 0) return s.arguments[index].type?.let { if (type.isMarkedNullable) it.withNullability(true) else it } ?: type
        }
        return type
    }

    /** The names of a class's delegated properties in declaration order. */
    fun delegatedNames(c: Class<*>): List<String> =
        generateSequence(c) { it.superclass }.toList().reversed().flatMap { k -> k.declaredFields.filter { it.name.endsWith("\$delegate") }.map { it.name.removeSuffix("\$delegate") } }

    /** The typed-entity class of a REST class: the type of its xdEntity. */
    @Suppress("UNCHECKED_CAST")
    fun xdClassOf(c: KClass<*>): KClass<out XdEntity>? =
        propertiesOf(c.java).firstOrNull { it.name == "xdEntity" }?.returnType?.jvmErasure?.takeIf { it.isSubclassOf(XdEntity::class) } as KClass<out XdEntity>?

    /** The class that owns a property reference. */
    fun ownerOf(p: KProperty1<*, *>): KClass<*> =
        (p as? kotlin.jvm.internal.CallableReference)?.owner as? KClass<*> ?: p.instanceParameter!!.type.classifier as KClass<*>

    fun instantiate(c: KClass<*>): Any {
        known += c.java
        val ctor = c.constructors.firstOrNull { k -> k.parameters.all { it.isOptional } }
            ?: throw IllegalStateException("${c.simpleName} has no constructor without arguments")
        ctor.isAccessible = true
        return ctor.callBy(emptyMap())
    }

    /** [c] itself, or for an abstract class the subclass whose typed entity class [e] has. */
    fun <T : Any> concreteFor(c: KClass<T>, e: Entity): KClass<out T> {
        if (!c.isAbstract) return c
        val xdClass = e.toXd<XdEntity>().javaClass
        @Suppress("UNCHECKED_CAST")
        return subclassesOf(c).filter { !it.isAbstract }.firstOrNull { xdClassOf(it)?.java == xdClass }
            ?: subclassesOf(c).filter { !it.isAbstract }.firstOrNull { xdClassOf(it)?.java?.isAssignableFrom(xdClass) == true }
            ?: throw IllegalStateException("No REST class of ${c.simpleName} for ${e.type}")
    }

    /** Known subclasses of [c]: those of its package, and those seen so far. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> subclassesOf(c: KClass<T>): List<KClass<out T>> =
        (classesOf(c.java.packageName) + known).distinct().filter { c.java.isAssignableFrom(it) && it != c.java }.map { it.kotlin as KClass<out T> }

    /** The classes of [pkg] (from class folders); with [deep], of its subpackages too. */
    fun classesOf(pkg: String, deep: Boolean = false): List<Class<*>> = packages.getOrPut("$pkg $deep") {
        val loader = Thread.currentThread().contextClassLoader ?: javaClass.classLoader
        loader.getResources(pkg.replace('.', '/')).toList().filter { it.protocol == "file" }.flatMap { url ->
            val root = File(url.toURI())
            root.walk().maxDepth(if (deep) Int.MAX_VALUE else 1).filter { it.name.endsWith(".class") }.map { it.relativeTo(root).invariantSeparatorsPath }.toList()
        }.mapNotNull { name ->
            try {
                Class.forName("$pkg.${name.removeSuffix(".class").replace('/', '.')}", false, loader)
            } catch (e: Throwable) {
                null
            }
        }
    }

    /** A stored or typed entity as a REST entity of [target], when [target] is one. */
    fun wrapAs(value: Any?, target: KClass<*>): Any? {
        val entity = when (value) {
            is XdEntity -> value.entity
            is Entity -> value
            else -> return value
        }
        return if (target.isSubclassOf(DatabaseEntity::class)) XodusDatabase.wrap(target, entity) else value
    }

    /** A value read from a typed entity as the REST property of [type] expects it. */
    fun toRest(value: Any?, type: KType?): Any? {
        if (value == null || type == null) return value
        val klass = type.jvmErasure
        if (klass.isInstance(value) && value !is Iterable<*> && value !is XdQuery<*>) return value
        if (value is XdEntity || value is Entity) return wrapAs(value, klass)
        if (value is XdQuery<*> || (value is Iterable<*> && klass.isSubclassOf(Iterable::class))) {
            val element = type.arguments.firstOrNull()?.type?.jvmErasure ?: return value
            val items = entitiesOf(value)
            if (value !is XdQuery<*> && items.none { it is XdEntity || it is Entity }) return value
            return items.map { wrapAs(it, element) }.toMutableList()
        }
        return value
    }

    fun entitiesOf(value: Any?): List<Any?> = when (value) {
        null -> emptyList()
        is XdQuery<*> -> value.entityIterable.map { it.toXd<XdEntity>() }
        is Iterable<*> -> value.toList()
        is Sequence<*> -> value.toList()
        else -> listOf(value)
    }

    /** A REST entity found in the store, as its stored side: a typed entity; collections member by member. */
    fun toXdValue(value: Any?): Any? = when (value) {
        is DatabaseEntity -> found(value)?.let { (it as DatabaseEntity).xdEntity }
        is Iterable<*> -> value.map { toXdValue(it) }
        else -> value
    }

    /** A detached REST entity found by its id; a live one as it is. */
    fun found(value: Any?): Any? = if (value is DelegateProvider<*> && value.detached) value.doFind() else value

    @Suppress("UNCHECKED_CAST")
    fun setXd(xd: XdEntity, p: KProperty1<Any, Any?>, value: Any?) {
        val xdValue = toXdValue(value)
        val current = p.get(xd)
        when {
            p is KMutableProperty1<Any, Any?> -> p.set(xd, xdValue)
            current is XdMutableQuery<*> -> replace(XdQueryCollection(current as XdMutableQuery<XdEntity>), entitiesOf(xdValue))
            else -> throw UnsupportedOperationException("${p.name} can't be set")
        }
    }

    /** Makes [current] hold exactly [items]. */
    fun replace(current: MutableCollection<Any?>, items: List<Any?>) {
        val old = current.toList()
        old.filter { it !in items }.forEach { current.remove(it) }
        items.filter { it !in old }.forEach { current.add(it) }
    }

    private class XdQueryCollection(val query: XdMutableQuery<XdEntity>) : AbstractMutableCollection<Any?>() {
        override val size get() = query.entityIterable.count()
        override fun iterator(): MutableIterator<Any?> = entitiesOf(query).toMutableList().iterator()
        override fun add(element: Any?): Boolean = true.also { query.add(element as XdEntity) }
        override fun remove(element: Any?): Boolean = true.also { query.remove(element as XdEntity) }
    }

    /** The stored entity of id [id] (or of an issue's readable id such as `DEMO-1`), if there is one. */
    fun findEntity(id: String): TransientEntity? {
        val entityId = PersistentEntityId.parse(id) ?: return readableIssue(id)
        val store = transientEntityStore
        if (store.typeName(entityId.typeId) == null || !store.exists(entityId)) return null
        return store.entity(entityId).takeIf { !it.isRemoved }
    }

    private fun readableIssue(id: String): TransientEntity? {
        val number = id.substringAfterLast('-', "").toLongOrNull() ?: return null
        val project = XdProject.findByShortName(id.substringBeforeLast('-')) ?: return null
        return project.issues.asSequence().firstOrNull { it.numberInProject == number }?.entity as TransientEntity?
    }
}
