// Stand-in for the host's persistence library: property and link delegates of typed entities.
package kotlinx.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdLinkQuery
import org.joda.time.DateTime
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1
import kotlin.reflect.full.companionObjectInstance
import kotlin.reflect.full.extensionReceiverParameter
import kotlin.reflect.full.instanceParameter
import kotlin.reflect.jvm.jvmErasure

/** A delegate that knows its stored name; [register] runs once per entity type. */
abstract class XdDelegate<R, T>(private val dbName: String?) : ReadWriteProperty<R, T> {
    fun name(property: KProperty<*>) = dbName ?: property.name

    operator fun provideDelegate(thisRef: R?, property: KProperty<*>): XdDelegate<R, T> {
        val type = (thisRef as? XdEntity)?.entity?.type ?: receiverType(property)
        if (type != null) {
            XdModel.registerName(type, property.name, name(property))
            register(type, name(property))
        }
        return this
    }

    open fun register(entityType: String, dbName: String) {}

    protected fun entity(thisRef: R): Entity = (thisRef as XdEntity).entity

    override fun setValue(thisRef: R, property: KProperty<*>, value: T) {
        throw UnsupportedOperationException("${property.name} is read-only")
    }

    private fun receiverType(property: KProperty<*>): String? = try {
        ((property.extensionReceiverParameter?.type?.jvmErasure as KClass<*>?)?.companionObjectInstance as? XdEntityType<*>)?.entityType
    } catch (e: Throwable) {
        null
    }
}

class XdPropertyDelegate<R, T>(dbName: String?, private val default: T, private val required: Boolean, private val read: (Comparable<*>?) -> T, private val write: (T) -> Comparable<*>?) :
    XdDelegate<R, T>(dbName) {
    override fun register(entityType: String, dbName: String) {
        if (required) XdModel.registerRequired(entityType, dbName, false)
    }

    override fun getValue(thisRef: R, property: KProperty<*>): T = entity(thisRef).getProperty(name(property))?.let(read) ?: default

    override fun setValue(thisRef: R, property: KProperty<*>, value: T) {
        val stored = write(value)
        if (stored == null) entity(thisRef).deleteProperty(name(property)) else entity(thisRef).setProperty(name(property), stored)
    }
}

private fun <R, T : Comparable<*>?> prop(dbName: String?, default: T, required: Boolean = false) =
    XdPropertyDelegate<R, T>(dbName, default, required, { @Suppress("UNCHECKED_CAST") (it as T) }, { it })

fun <R : XdEntity> xdStringProp(dbName: String? = null) = prop<R, String?>(dbName, null)
/**
 * The unique flag is ignored in this stub, so a duplicate value still passes flush, while the
 * library rejects it with a constraint error on flush. Reading the property before it is set gives
 * "" here, but the library throws RequiredPropertyUndefinedException.
 */
fun <R : XdEntity> xdRequiredStringProp(dbName: String? = null, unique: Boolean = false) = prop<R, String>(dbName, "", true)
fun <R : XdEntity> xdBooleanProp(dbName: String? = null) = prop<R, Boolean>(dbName, false)
fun <R : XdEntity> xdNullableBooleanProp(dbName: String? = null) = prop<R, Boolean?>(dbName, null)
fun <R : XdEntity> xdIntProp(dbName: String? = null) = prop<R, Int>(dbName, 0)
fun <R : XdEntity> xdNullableIntProp(dbName: String? = null) = prop<R, Int?>(dbName, null)
fun <R : XdEntity> xdLongProp(dbName: String? = null) = prop<R, Long>(dbName, 0L)
fun <R : XdEntity> xdNullableLongProp(dbName: String? = null) = prop<R, Long?>(dbName, null)
fun <R : XdEntity> xdFloatProp(dbName: String? = null) = prop<R, Float>(dbName, 0f)
fun <R : XdEntity> xdNullableFloatProp(dbName: String? = null) = prop<R, Float?>(dbName, null)
fun <R : XdEntity> xdDateTimeProp(dbName: String? = null) =
    XdPropertyDelegate<R, DateTime?>(dbName, null, false, { (it as Long?)?.let { ms -> DateTime(ms) } }, { it?.millis })

/** The entity type declared by a companion object, found from a class. */
fun <T : XdEntity> KClass<T>.xdType(): XdEntityType<T> {
    @Suppress("UNCHECKED_CAST")
    return companionObjectInstance as XdEntityType<T>
}

private fun <R : XdEntity> kpropertyType(opposite: KProperty1<*, *>): XdEntityType<*> {
    val owner = try {
        opposite.extensionReceiverParameter?.type?.jvmErasure
    } catch (e: Throwable) {
        null
    } ?: (opposite as? kotlin.jvm.internal.CallableReference)?.owner as? KClass<*> ?: opposite.instanceParameter!!.type.jvmErasure
    return owner.companionObjectInstance as XdEntityType<*>
}

/** A to-one link; with [oppositeDbName] the other end is kept in step. */
open class XdToOneLink<R : XdEntity, T : XdEntity?>(
    private val type: () -> XdEntityType<*>, dbName: String?, private val required: Boolean,
    private val onDelete: OnDeletePolicy, private val onTargetDelete: OnDeletePolicy, private val oppositeDbName: (() -> String)? = null,
    private val oppositeIsMany: Boolean = true
) : XdDelegate<R, T>(dbName) {
    override fun register(entityType: String, dbName: String) {
        XdModel.registerLink(entityType, dbName, XdModel.LinkMeta(onDelete == OnDeletePolicy.CASCADE, onTargetDelete,
            parent = oppositeDbName != null && onTargetDelete == OnDeletePolicy.CASCADE))
        if (required) XdModel.registerRequired(entityType, dbName, true)
    }

    /**
     * A link that was never set gives null here, even for the required links made by xdLink1,
     * xdChild1 and xdParent. The library instead throws RequiredPropertyUndefinedException when
     * such a link is read.
     */
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: R, property: KProperty<*>): T = entity(thisRef).getLink(name(property))?.let { type().wrap(it) } as T

    override fun setValue(thisRef: R, property: KProperty<*>, value: T) {
        val source = entity(thisRef)
        val name = name(property)
        val opposite = oppositeDbName?.invoke()
        val old = source.getLink(name)
        if (opposite != null && old != null) {
            if (oppositeIsMany) old.deleteLink(opposite, source) else old.deleteLinks(opposite)
        }
        source.setLink(name, value?.entity)
        if (opposite != null && value != null) {
            if (oppositeIsMany) value.entity.addLink(opposite, source) else value.entity.setLink(opposite, source)
        }
    }
}

class XdToManyLink<R : XdEntity, T : XdEntity>(
    private val type: () -> XdEntityType<T>, dbName: String?, private val cascade: Boolean, private val onTargetDelete: OnDeletePolicy,
    private val oppositeDbName: (() -> String)? = null, private val oppositeIsMany: Boolean = true, private val owning: Boolean = false
) : XdDelegate<R, XdMutableQuery<T>>(dbName) {
    override fun register(entityType: String, dbName: String) {
        XdModel.registerLink(entityType, dbName, XdModel.LinkMeta(cascade, onTargetDelete))
    }

    override fun getValue(thisRef: R, property: KProperty<*>): XdMutableQuery<T> =
        XdLinkQuery(entity(thisRef), name(property), type(), oppositeDbName, oppositeIsMany, owning)
}

fun <R : XdEntity, T : XdEntity> xdLink0_1(
    entityType: XdEntityType<T>, dbPropertyName: String? = null,
    onDelete: OnDeletePolicy = OnDeletePolicy.FAIL, onTargetDelete: OnDeletePolicy = OnDeletePolicy.FAIL
) = XdToOneLink<R, T?>({ entityType }, dbPropertyName, false, onDelete, onTargetDelete)

fun <R : XdEntity, T : XdEntity> xdLink1(
    entityType: XdEntityType<T>, dbPropertyName: String? = null,
    onDelete: OnDeletePolicy = OnDeletePolicy.FAIL, onTargetDelete: OnDeletePolicy = OnDeletePolicy.FAIL
) = XdToOneLink<R, T>({ entityType }, dbPropertyName, true, onDelete, onTargetDelete)

fun <R : XdEntity, T : XdEntity> xdLink0_N(
    entityType: XdEntityType<T>, dbPropertyName: String? = null,
    onDelete: OnDeletePolicy = OnDeletePolicy.FAIL, onTargetDelete: OnDeletePolicy = OnDeletePolicy.FAIL
) = XdToManyLink<R, T>({ entityType }, dbPropertyName, onDelete == OnDeletePolicy.CASCADE, onTargetDelete)

/**
 * In this stub this is exactly xdLink0_N, so an empty link still passes flush, while the library
 * requires at least one target.
 */
fun <R : XdEntity, T : XdEntity> xdLink1_N(
    entityType: XdEntityType<T>, dbPropertyName: String? = null,
    onDelete: OnDeletePolicy = OnDeletePolicy.FAIL, onTargetDelete: OnDeletePolicy = OnDeletePolicy.FAIL
) = xdLink0_N<R, T>(entityType, dbPropertyName, onDelete, onTargetDelete)

/** A to-many link whose other end is [opposite]: both ends change together. */
fun <R : XdEntity, T : XdEntity> xdLink0_N(
    opposite: KProperty1<T, XdMutableQuery<R>>, dbPropertyName: String? = null, dbOppositePropertyName: String? = null,
    onDelete: OnDeletePolicy = OnDeletePolicy.FAIL, onTargetDelete: OnDeletePolicy = OnDeletePolicy.FAIL
): XdToManyLink<R, T> {
    @Suppress("UNCHECKED_CAST")
    val type = { kpropertyType<R>(opposite) as XdEntityType<T> }
    return XdToManyLink(type, dbPropertyName, onDelete == OnDeletePolicy.CASCADE, onTargetDelete, { dbOppositePropertyName ?: opposite.name })
}

/** Children of a parent; a child's parent link is [parent]. Children are deleted with their parent. */
fun <R : XdEntity, T : XdEntity> xdChildren0_N(parent: KProperty1<T, R?>): XdToManyLink<R, T> {
    @Suppress("UNCHECKED_CAST")
    val type = { kpropertyType<R>(parent) as XdEntityType<T> }
    return XdToManyLink(type, null, true, OnDeletePolicy.CLEAR, { parent.name }, oppositeIsMany = false, owning = true)
}

/**
 * In this stub this is exactly xdChildren0_N, so a parent with no children still passes flush,
 * while the library requires at least one child.
 */
fun <R : XdEntity, T : XdEntity> xdChildren1_N(parent: KProperty1<T, R?>) = xdChildren0_N(parent)

fun <R : XdEntity, T : XdEntity> xdChild0_1(parent: KProperty1<T, R?>): XdToOneLink<R, T?> =
    XdToOneLink({ kpropertyType<R>(parent) }, null, false, OnDeletePolicy.CASCADE, OnDeletePolicy.CLEAR, { parent.name }, oppositeIsMany = false)

fun <R : XdEntity, T : XdEntity> xdChild1(parent: KProperty1<T, R?>): XdToOneLink<R, T> =
    XdToOneLink({ kpropertyType<R>(parent) }, null, true, OnDeletePolicy.CASCADE, OnDeletePolicy.CLEAR, { parent.name }, oppositeIsMany = false)

/** The parent end of a child; [child] is the parent's property that holds it (one child or many). */
fun <R : XdEntity, T : XdEntity> xdParent(child: KProperty1<T, *>): XdToOneLink<R, T> =
    XdToOneLink({ kpropertyType<R>(child) }, null, true, OnDeletePolicy.CLEAR, OnDeletePolicy.CASCADE, { child.name },
        oppositeIsMany = child.returnType.jvmErasure == XdMutableQuery::class)

fun <R : XdEntity, T : XdEntity> xdMutableParent(child: KProperty1<T, *>): XdToOneLink<R, T?> =
    XdToOneLink({ kpropertyType<R>(child) }, null, false, OnDeletePolicy.CLEAR, OnDeletePolicy.CASCADE, { child.name },
        oppositeIsMany = child.returnType.jvmErasure == XdMutableQuery::class)
