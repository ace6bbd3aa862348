// Stand-in for the host's persistence library: query conditions, evaluated over stored entities.
package jetbrains.exodus.query

import jetbrains.exodus.entitystore.Entity

abstract class NodeBase {
    abstract fun matches(entity: Entity): Boolean
}

class PropertyEqual(private val name: String, private val value: Comparable<*>?) : NodeBase() {
    override fun matches(entity: Entity) = entity.getProperty(name) == value
}

class LinkNotNull(private val name: String) : NodeBase() {
    override fun matches(entity: Entity) = entity.getLink(name) != null
}

class LinkEqual(private val name: String, private val target: Entity?) : NodeBase() {
    override fun matches(entity: Entity) = if (target == null) entity.getLink(name) == null else entity.getLinks(name).contains(target)
}

/** Some entity behind link [name] satisfies [node]. */
class LinksEqualDecorator(private val name: String, private val node: NodeBase, private val linkEntityType: String) : NodeBase() {
    /**
     * linkEntityType is ignored in this stub, which tests each linked entity directly; Xodus
     * evaluates node over entities of that type.
     */
    override fun matches(entity: Entity) = entity.getLinks(name).any { node.matches(it) }
}

class And(private val left: NodeBase, private val right: NodeBase) : NodeBase() {
    override fun matches(entity: Entity) = left.matches(entity) && right.matches(entity)
}

class Or(private val left: NodeBase, private val right: NodeBase) : NodeBase() {
    override fun matches(entity: Entity) = left.matches(entity) || right.matches(entity)
}

class UnaryNot(private val node: NodeBase) : NodeBase() {
    override fun matches(entity: Entity) = !node.matches(entity)
}

class Predicate(private val test: (Entity) -> Boolean) : NodeBase() {
    override fun matches(entity: Entity) = test(entity)
}
