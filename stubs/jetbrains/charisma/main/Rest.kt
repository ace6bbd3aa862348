// Stand-in for the host: REST helpers the tracker keeps beside its REST framework.
package jetbrains.charisma.main

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.metadata.GapProperty
import jetbrains.gap.resource.metadata.Stored
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.Rest
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.util.find
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd
import javax.ws.rs.WebApplicationException
import kotlin.properties.ReadOnlyProperty
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

/** The typed entity of a REST entity. */
fun <T : XdEntity> entityDelegate(): ReadOnlyProperty<DatabaseEntity, T> = ReadOnlyProperty { thisRef, _ -> thisRef.entity.toXd() }

/** The stored entity of [id] as [c]; null when there is none of [c]'s type. */
fun <T : DatabaseEntity> findById(c: KClass<T>, id: String): T? {
    val entity = Rest.findEntity(id) ?: return null
    if (Rest.xdClassOf(c)?.isInstance(entity.toXd<XdEntity>()) == false) return null
    return XodusDatabase.wrap(c, entity)
}

/** As [findById]; null as well when the user may not read it. */
fun <T : DatabaseEntity> findSecuredByIdOrNull(c: Class<T>, id: String): T? = findById(c.kotlin, id)?.takeIf { it.canAccess() }

/** The stored counterpart of a detached entity when there is one the user may read; else null. */
fun <T : Entity> T.findSecuredOrNull(): T? = try {
    find().takeIf { (it as? Secured)?.canAccess() ?: true }
} catch (e: WebApplicationException) {
    null
}

fun long_nullable(): GapProperty<Long?> = GapProperty(Stored({ (it as Number?)?.toLong() }))

/** A value kept on the REST entity; read before it is set, [loader] is asked to set it. */
fun <T, V> lazyLoadNullablePropertyDelegate(loader: (T) -> Unit): ReadWriteProperty<T, V?> = object : ReadWriteProperty<T, V?> {
    private var value: V? = null
    private var loaded = false

    override fun getValue(thisRef: T, property: KProperty<*>): V? {
        if (!loaded) loader(thisRef)
        return value
    }

    override fun setValue(thisRef: T, property: KProperty<*>, value: V?) {
        this.value = value
        loaded = true
    }
}

val gapStoreProvider: () -> TransientEntityStore = { DnqUtils.store }
