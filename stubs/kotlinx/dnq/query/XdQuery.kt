// Stand-in for the host's persistence library: typed queries, evaluated lazily over the store.
package kotlinx.dnq.query

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.exodus.entitystore.iterate.EntityIterableBase
import jetbrains.exodus.query.NodeBase
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlin.reflect.full.companionObjectInstance

interface XdQuery<out T : XdEntity> : Iterable<T> {
    val entityType: XdEntityType<T>
    val entityIterable: EntityIterable

    override fun iterator(): Iterator<T> = entityIterable.asSequence().map { entityType.wrap(it) }.iterator()

    operator fun plus(other: XdQuery<@UnsafeVariance T>): XdQuery<T> =
        XdQueryImpl(EntityIterableBase { entityIterable.asSequence() + other.entityIterable.asSequence() }, entityType)
}

interface XdMutableQuery<T : XdEntity> : XdQuery<T> {
    fun add(entity: T)
    fun remove(entity: T)
    fun clear()
}

class XdQueryImpl<T : XdEntity>(override val entityIterable: EntityIterable, override val entityType: XdEntityType<T>) : XdQuery<T>

/** The entities behind one link; adding and removing keeps the other end, if any, in step. */
class XdLinkQuery<T : XdEntity>(
    private val source: Entity, private val name: String, override val entityType: XdEntityType<T>,
    private val oppositeDbName: (() -> String)?, private val oppositeIsMany: Boolean, private val owning: Boolean
) : XdMutableQuery<T> {
    override val entityIterable: EntityIterable get() = source.getLinks(name)

    override fun add(entity: T) {
        source.addLink(name, entity.entity)
        oppositeDbName?.invoke()?.let { opposite ->
            if (oppositeIsMany) {
                entity.entity.addLink(opposite, source)
            } else {
                entity.entity.getLink(opposite)?.takeIf { it != source }?.deleteLink(name, entity.entity)
                entity.entity.setLink(opposite, source)
            }
        }
    }

    override fun remove(entity: T) {
        source.deleteLink(name, entity.entity)
        oppositeDbName?.invoke()?.let { opposite ->
            if (oppositeIsMany) entity.entity.deleteLink(opposite, source) else entity.entity.deleteLinks(opposite)
        }
        if (owning) entity.entity.delete()
    }

    override fun clear() {
        source.getLinks(name).toList().forEach { remove(entityType.wrap(it)) }
    }
}

object None : NodeBase() {
    override fun matches(entity: Entity) = false
}

private fun <T : XdEntity> XdQuery<T>.derive(items: () -> Sequence<Entity>): XdQuery<T> = XdQueryImpl(EntityIterableBase(items), entityType)

operator fun <T : XdEntity> XdQuery<T>.iterator(): Iterator<T> = asSequence().iterator()

fun <T : XdEntity> XdQuery<T>.asSequence(): Sequence<T> = entityIterable.asSequence().map { entityType.wrap(it) }
fun <T : XdEntity> XdQuery<T>.asIterable(): Iterable<T> = Iterable { iterator() }
fun <T : XdEntity> XdQuery<T>.toList(): List<T> = asSequence().toList()
fun <T : XdEntity> XdQuery<T>.toMutableList(): MutableList<T> = asSequence().toMutableList()
fun <T : XdEntity> XdQuery<T>.toSet(): Set<T> = asSequence().toSet()
fun <T : XdEntity> XdQuery<T>.size(): Int = entityIterable.size().toInt()
fun <T : XdEntity> XdQuery<T>.first(): T = asSequence().first()
fun <T : XdEntity> XdQuery<T>.first(node: NodeBase): T = query(node).first()
fun <T : XdEntity> XdQuery<T>.firstOrNull(): T? = asSequence().firstOrNull()
fun <T : XdEntity> XdQuery<T>.firstOrNull(node: NodeBase): T? = query(node).firstOrNull()
fun <T : XdEntity> XdQuery<T>.any(): Boolean = !entityIterable.isEmpty
fun <T : XdEntity> XdQuery<T>.any(node: NodeBase): Boolean = query(node).any()
fun <T : XdEntity> XdQuery<T>.none(): Boolean = entityIterable.isEmpty
fun <T : XdEntity> XdQuery<T>.indexOf(entity: T?): Int = asSequence().indexOf(entity)
fun <T : XdEntity> XdQuery<T>.take(n: Int): XdQuery<T> = derive { entityIterable.asSequence().take(n) }
fun <T : XdEntity> XdQuery<T>.drop(n: Int): XdQuery<T> = derive { entityIterable.asSequence().drop(n) }

val <T : XdEntity> XdQuery<T>.isEmpty: Boolean
    @JvmName("isEmptyProperty") get() = entityIterable.isEmpty
val <T : XdEntity> XdQuery<T>.isNotEmpty: Boolean
    @JvmName("isNotEmptyProperty") get() = !entityIterable.isEmpty
fun <T : XdEntity> XdQuery<T>.isEmpty(): Boolean = entityIterable.isEmpty
fun <T : XdEntity> XdQuery<T>.isNotEmpty(): Boolean = !entityIterable.isEmpty

operator fun <T : XdEntity> XdQuery<T>.contains(entity: T?): Boolean = entity != null && entityIterable.contains(entity.entity)

/**
 * Unlike the real library, where the store evaluates the condition, this stub tests node.matches
 * on every entity in memory. It does this again each time the result is iterated.
 */
infix fun <T : XdEntity> XdQuery<T>.query(node: NodeBase): XdQuery<T> = derive { entityIterable.asSequence().filter { node.matches(it) } }
infix fun <T : XdEntity> XdEntityType<T>.query(node: NodeBase): XdQuery<T> = all().query(node)
fun <T : XdEntity> XdEntityType<T>.emptyQuery(): XdQuery<T> = XdQueryImpl(EntityIterableBase.EMPTY, this)
fun <T : XdEntity> XdEntityType<T>.filter(clause: FilteringContext.(T) -> Boolean): XdQuery<T> = all().filter(clause)
fun <T : XdEntity> XdQuery<T>.filter(clause: FilteringContext.(T) -> Boolean): XdQuery<T> =
    derive { entityIterable.asSequence().filter { FilteringContext.clause(entityType.wrap(it)) } }

/** Conditions inside `filter {}`, evaluated on the entity's values. */
object FilteringContext {
    fun eq(left: Any?, right: Any?) = left == right
    fun ne(left: Any?, right: Any?) = left != right
    @JvmName("eqInfix")
    infix fun Any?.eq(right: Any?) = this == right
    @JvmName("neInfix")
    infix fun Any?.ne(right: Any?) = this != right
}

fun <T : XdEntity> XdQuery<T>.exclude(other: XdQuery<T>): XdQuery<T> = derive { entityIterable.asSequence().filter { !other.entityIterable.contains(it) } }
fun <T : XdEntity> XdQuery<T>.exclude(entity: T): XdQuery<T> = derive { entityIterable.asSequence().filter { it != entity.entity } }
infix fun <T : XdEntity> XdQuery<T>.intersect(other: XdQuery<T>): XdQuery<T> = derive { entityIterable.asSequence().filter { other.entityIterable.contains(it) } }
/**
 * Unlike the real library's union, which yields each entity once, this stub concatenates both
 * sides, so an entity found in both appears twice.
 */
infix fun <T : XdEntity> XdQuery<T>.union(other: XdQuery<T>): XdQuery<T> = derive { entityIterable.asSequence() + other.entityIterable.asSequence() }
operator fun <T : XdEntity> XdQuery<T>.plus(entity: T?): XdQuery<T> = derive { entityIterable.asSequence() + listOfNotNull(entity?.entity) }

fun <T : XdEntity, V : Comparable<*>?> XdQuery<T>.sortedBy(property: kotlin.reflect.KProperty1<in T, V>, asc: Boolean = true): XdQuery<T> = derive {
    val comparator = compareBy<Pair<Entity, V>> { it.second }
    entityIterable.asSequence().map { it to property.get(entityType.wrap(it)) }.sortedWith(if (asc) comparator else comparator.reversed()).map { it.first }
}

/**
 * Despite the name, this stub keeps duplicates: two sources that map to the same entity yield it
 * twice. The real library returns each distinct entity once.
 */
inline fun <S : XdEntity, reified T : XdEntity> XdQuery<S>.mapDistinct(crossinline mapping: (S) -> T?): XdQuery<T> =
    XdQueryImpl(EntityIterableBase { asSequence().mapNotNull { mapping(it)?.entity } }, entityTypeOf(T::class))

/**
 * As in mapDistinct above, this stub keeps duplicates that come from different sources, and so
 * does the overload below.
 */
inline fun <S : XdEntity, reified T : XdEntity> XdQuery<S>.flatMapDistinct(crossinline mapping: (S) -> XdQuery<T>): XdQuery<T> =
    XdQueryImpl(EntityIterableBase { asSequence().flatMap { mapping(it).entityIterable.asSequence() } }, entityTypeOf(T::class))

fun <S : XdEntity, T : XdEntity> XdQuery<S>.flatMapDistinct(dbLinkName: String, type: XdEntityType<T>): XdQuery<T> =
    XdQueryImpl(EntityIterableBase { entityIterable.asSequence().flatMap { it.getLinks(dbLinkName).asSequence() } }, type)

fun <T : XdEntity> EntityIterable.asQuery(type: XdEntityType<T>): XdQuery<T> = XdQueryImpl(this, type)
fun <T : XdEntity> Iterable<Entity>.asQuery(type: XdEntityType<T>): XdQuery<T> =
    if (this is EntityIterable) XdQueryImpl(this, type) else XdQueryImpl(EntityIterableBase { asSequence() }, type)
fun <T : XdEntity> Sequence<T>.asQuery(type: XdEntityType<T>): XdQuery<T> = XdQueryImpl(EntityIterableBase { map { it.entity } }, type)

fun <T : XdEntity> XdMutableQuery<T>.addAll(entities: Iterable<T>) = entities.forEach { add(it) }
fun <T : XdEntity> XdMutableQuery<T>.addAll(entities: XdQuery<T>) = entities.toList().forEach { add(it) }
fun <T : XdEntity> XdMutableQuery<T>.removeAll(entities: Iterable<T>) = entities.toList().forEach { remove(it) }

@Suppress("UNCHECKED_CAST")
fun <T : XdEntity> entityTypeOf(type: kotlin.reflect.KClass<T>): XdEntityType<T> =
    (type.companionObjectInstance ?: type.java.superclass.kotlin.companionObjectInstance) as XdEntityType<T>
