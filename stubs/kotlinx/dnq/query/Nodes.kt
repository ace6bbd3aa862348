// Stand-in for the host's persistence library: conditions on typed entities' properties.
package kotlinx.dnq.query

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.NodeBase
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdModel
import kotlin.reflect.KProperty1

/** A condition evaluated on the entity's own typed value of a property. */
class XdPropertyNode<T : XdEntity, V>(private val property: KProperty1<T, V>, private val test: (V) -> Boolean) : NodeBase() {
    /**
     * Unlike the real library, which turns such a condition into a query the store runs on the
     * stored property, this stub reads the Kotlin property on each wrapped entity and applies the
     * test in memory.
     */
    @Suppress("UNCHECKED_CAST")
    override fun matches(entity: Entity) = test(property.get(XdModel.wrap(entity) as T))
}

private fun same(value: Any?, other: Any?): Boolean = when (value) {
    is XdQuery<*> -> if (other == null) value.isEmpty() else value.entityIterable.contains((other as XdEntity).entity)
    else -> value == other
}

infix fun <T : XdEntity, V> KProperty1<T, V>.eq(value: V?): NodeBase = XdPropertyNode(this) { same(it, value) }
infix fun <T : XdEntity, V> KProperty1<T, V>.ne(value: V?): NodeBase = XdPropertyNode(this) { !same(it, value) }
infix fun <T : XdEntity, V : XdEntity> KProperty1<T, XdQuery<V>>.contains(value: V?): NodeBase = XdPropertyNode(this) { same(it, value) }
infix fun <T : XdEntity, V : Comparable<V>> KProperty1<T, V?>.gt(value: V): NodeBase = XdPropertyNode(this) { it != null && it > value }
infix fun <T : XdEntity, V : Comparable<V>> KProperty1<T, V?>.lt(value: V): NodeBase = XdPropertyNode(this) { it != null && it < value }

infix fun NodeBase.and(other: NodeBase): NodeBase = jetbrains.exodus.query.And(this, other)
infix fun NodeBase.or(other: NodeBase): NodeBase = jetbrains.exodus.query.Or(this, other)
@JvmName("andOf")
fun and(left: NodeBase, right: NodeBase): NodeBase = jetbrains.exodus.query.And(left, right)
@JvmName("orOf")
fun or(left: NodeBase, right: NodeBase): NodeBase = jetbrains.exodus.query.Or(left, right)
fun not(node: NodeBase): NodeBase = jetbrains.exodus.query.UnaryNot(node)

fun <T : XdEntity, V : XdEntity> KProperty1<T, XdQuery<V>>.isEmpty(): NodeBase = XdPropertyNode(this) { it.isEmpty() }
fun <T : XdEntity, V : XdEntity> KProperty1<T, XdQuery<V>>.isNotEmpty(): NodeBase = XdPropertyNode(this) { it.isNotEmpty() }

/** A condition on a stored property given by its stored name. */
fun eq(propertyName: String, value: Comparable<*>?): NodeBase = jetbrains.exodus.query.PropertyEqual(propertyName, value)
fun ne(propertyName: String, value: Comparable<*>?): NodeBase = jetbrains.exodus.query.UnaryNot(jetbrains.exodus.query.PropertyEqual(propertyName, value))
