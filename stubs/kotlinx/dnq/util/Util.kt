// Stand-in for the host's persistence library: change tracking and meta-data of typed entities.
package kotlinx.dnq.util

import com.jetbrains.teamsys.dnq.database.TransientEntityImpl
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.exodus.entitystore.iterate.EntityIterableBase
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdModel
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.XdQueryImpl
import kotlinx.dnq.query.entityTypeOf
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1

/** The stored name of a property: the name its delegate gives, else the Kotlin name. */
fun KProperty1<*, *>.getDBName(type: XdEntityType<*>): String = getDBName(type.entityClass.kotlin)

fun KProperty1<*, *>.getDBName(klass: KClass<*>): String = XdModel.dbName(klass, this)

val <T : XdEntity> KClass<T>.entityType: XdEntityType<T> get() = entityTypeOf(this)
@JvmName("entityTypeOfClass")
fun <T : XdEntity> KClass<T>.getEntityType(): XdEntityType<T> = entityTypeOf(this)

infix fun XdEntity.hasChanges(property: KProperty1<*, *>): Boolean = (entity as TransientEntity).hasChanges(property.getDBName(javaClass.kotlin))
fun XdEntity.hasChanges(): Boolean = (entity as TransientEntity).store.threadSession?.hasChanges(entity.id) ?: false

private fun XdEntity.linkChanges(name: String, added: Boolean): EntityIterable {
    val store = (entity as TransientEntity).store
    val session = store.threadSession ?: return EntityIterableBase.EMPTY
    val ids = if (added) session.addedLinks(entity.id, name) else session.removedLinks(entity.id, name)
    return EntityIterableBase { ids.asSequence().map { store.entity(it) } }
}

fun XdEntity.getAddedLinks(linkName: String): EntityIterable = linkChanges(linkName, true)
fun XdEntity.getRemovedLinks(linkName: String): EntityIterable = linkChanges(linkName, false)

inline fun <reified R : XdEntity> XdEntity.getAddedLinks(property: KProperty1<*, XdQuery<R>>): XdQuery<R> =
    XdQueryImpl(getAddedLinks(property.getDBName(javaClass.kotlin)), entityTypeOf(R::class))

inline fun <reified R : XdEntity> XdEntity.getRemovedLinks(property: KProperty1<*, XdQuery<R>>): XdQuery<R> =
    XdQueryImpl(getRemovedLinks(property.getDBName(javaClass.kotlin)), entityTypeOf(R::class))

/** The value, or null where reading it fails (e.g. the entity is gone). */
fun <T : XdEntity, R> T.getSafe(property: KProperty1<T, R>): R? = try {
    property.get(this)
} catch (e: RuntimeException) {
    null
}
