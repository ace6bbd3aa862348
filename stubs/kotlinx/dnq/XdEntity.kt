// Stand-in for the host's persistence library: typed entities over the in-memory store.
package kotlinx.dnq

import com.jetbrains.teamsys.dnq.database.EntityRules
import com.jetbrains.teamsys.dnq.database.TransientEntityImpl
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.database.exceptions.UserConstraintValidationException
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.query.QueryEngine
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.XdQueryImpl
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.store.container.StoreContainer
import java.util.concurrent.ConcurrentHashMap
import jetbrains.exodus.entitystore.PersistentEntityId
import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1
import kotlin.reflect.full.companionObjectInstance
import kotlin.reflect.full.extensionReceiverParameter
import kotlin.reflect.full.getExtensionDelegate
import kotlin.reflect.jvm.isAccessible

open class XdEntity(val entity: Entity) {
    val entityId: EntityId get() = entity.id
    val xdId: String get() = entity.toIdString()
    val isNew: Boolean get() = (entity as TransientEntity).isNew
    val isRemoved: Boolean get() = (entity as TransientEntity).isRemoved

    open fun beforeFlush() {}

    open fun delete() {
        entity.delete()
    }

    override fun equals(other: Any?) = other is XdEntity && other.entity == entity
    override fun hashCode() = entity.hashCode()
    override fun toString() = "${javaClass.simpleName}(${entity.id})"
}

abstract class XdEntityType<out T : XdEntity>(val storeContainer: StoreContainer) {
    abstract val entityType: String

    /** The entity class whose companion this type is. */
    open val entityClass: Class<*> get() = javaClass.enclosingClass

    val entityStore: TransientEntityStore get() = storeContainer.transientStore

    fun all(): XdQuery<T> = XdQueryImpl(entityStore.queryEngine.queryGetAll(entityType), this)

    open fun new(init: (T.() -> Unit)): T {
        XdModel.register(this)
        val session = entityStore.threadSession ?: throw IllegalStateException("No transaction")
        return wrap(session.newEntity(entityType)).apply(init)
    }

    fun new(): T = new {}

    @Suppress("UNCHECKED_CAST")
    open fun wrap(entity: Entity): T = XdModel.wrap(entity) as T
}

abstract class XdNaturalEntityType<T : XdEntity>(override val entityType: String, storeContainer: StoreContainer) : XdEntityType<T>(storeContainer) {
    /**
     * Each natural type registers itself here when its companion object loads. The library instead
     * needs types added to XdModel, through registerNodes or a classpath scan, and initMetaData
     * called before they are used.
     */
    init {
        XdModel.register(this)
    }
}

/** Entity types by name, the meta-data of their properties, and the rules the store runs on flush. */
object XdModel : EntityRules {
    private val types = ConcurrentHashMap<String, XdEntityType<*>>()
    private val links = ConcurrentHashMap<String, ConcurrentHashMap<String, LinkMeta>>()
    private val required = ConcurrentHashMap<String, MutableSet<Pair<String, Boolean>>>()
    private val names = ConcurrentHashMap<String, ConcurrentHashMap<String, String>>()

    class LinkMeta(val cascade: Boolean, val onTargetDelete: OnDeletePolicy, val parent: Boolean = false)

    init {
        EntityRules.current = this
        QueryEngine.subtypes = { name -> subtypes(name) }
    }

    fun register(type: XdEntityType<*>) {
        types.putIfAbsent(type.entityType, type)
    }

    fun type(name: String): XdEntityType<*>? = types[name]

    fun subtypes(name: String): Set<String> {
        val base = types[name]?.entityClass ?: return setOf(name)
        return types.values.filter { base.isAssignableFrom(it.entityClass) }.map { it.entityType }.toSet() + name
    }

    fun wrap(entity: Entity): XdEntity {
        val type = types[entity.type] ?: throw IllegalStateException("Unknown entity type ${entity.type}")
        return type.entityClass.getConstructor(Entity::class.java).newInstance(entity) as XdEntity
    }

    internal fun registerName(entityType: String, kotlinName: String, dbName: String) {
        names.getOrPut(entityType) { ConcurrentHashMap() }.putIfAbsent(kotlinName, dbName)
    }

    /** The stored name of a property of [klass] (or of an extension property on it). */
    fun dbName(klass: KClass<*>, property: KProperty<*>): String {
        val type = (klass.companionObjectInstance as? XdEntityType<*>)?.entityType ?: return property.name
        names[type]?.get(property.name)?.let { return it }
        try {
            if (property is KProperty1<*, *> && property.extensionReceiverParameter != null) {
                property.isAccessible = true
                property.getExtensionDelegate()
            } else if (!klass.isAbstract) {
                val store = (klass.companionObjectInstance as XdEntityType<*>).entityStore
                klass.java.getConstructor(Entity::class.java).newInstance(TransientEntityImpl(store, PersistentEntityId(store.typeId(type), -1), false))
            }
        } catch (e: Exception) {
            return property.name
        }
        return names[type]?.get(property.name) ?: property.name
    }

    internal fun registerLink(entityType: String, dbName: String, meta: LinkMeta) {
        links.getOrPut(entityType) { ConcurrentHashMap() }.putIfAbsent(dbName, meta)
    }

    internal fun registerRequired(entityType: String, dbName: String, isLink: Boolean) {
        required.getOrPut(entityType) { ConcurrentHashMap.newKeySet() }.add(dbName to isLink)
    }

    override fun beforeFlush(entity: Entity) {
        if (types.containsKey(entity.type)) wrap(entity).beforeFlush()
    }

    override fun checkConstraints(entity: Entity) {
        if (types.containsKey(entity.type)) wrap(entity)
        for ((name, isLink) in required[entity.type].orEmpty()) {
            val missing = if (isLink) entity.getLink(name) == null else entity.getProperty(name).let { it == null || it == "" }
            if (missing) {
                throw ConstraintsValidationException(UserConstraintValidationException("${entity.type}.$name is required", entity))
            }
        }
    }

    override fun cascadeLinks(entity: Entity): Collection<String> {
        if (types.containsKey(entity.type)) (entity as? TransientEntityImpl)?.oldView?.let { wrap(it) }
        return links[entity.type].orEmpty().filterValues { it.cascade }.keys
    }

    override fun parentLinks(entity: Entity): Collection<String> {
        if (types.containsKey(entity.type)) wrap(entity)
        return links[entity.type].orEmpty().filterValues { it.parent }.keys
    }

    override fun cascadesOnTargetDelete(entity: Entity, linkName: String): Boolean {
        if (types.containsKey(entity.type)) wrap(entity)
        return links[entity.type]?.get(linkName)?.onTargetDelete == OnDeletePolicy.CASCADE
    }
}

@Suppress("UNCHECKED_CAST")
fun <T : XdEntity> Entity.toXd(): T = XdModel.wrap(this) as T
