// Stand-in for the host: the prefix trees of field values, filled at start by the host and the module's beans.
package jetbrains.charisma.keyword

import jetbrains.charisma.customfields.complex.common.parser.CustomFieldValuesKey
import jetbrains.charisma.customfields.complex.common.parser.customFieldValues
import jetbrains.charisma.customfields.complex.state.parser.StateGroupKey
import jetbrains.charisma.customfields.complex.state.parser.stateGroupValues
import jetbrains.charisma.parser.filter.BaseFieldNode
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IPrefixTreeCreator
import jetbrains.youtrack.api.parser.IPrefixTreeInstaller
import jetbrains.youtrack.api.parser.IPrefixTrees
import jetbrains.youtrack.api.parser.TreeKeyLocation
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.parser.api.PrefixCollection
import jetbrains.youtrack.parser.api.PrefixIterableKey
import jetbrains.youtrack.parser.api.PrefixTree
import jetbrains.youtrack.parser.api.WildcardPrefixCollection
import mu.KotlinLogging
import org.springframework.context.ConfigurableApplicationContext
import java.util.concurrent.CopyOnWriteArrayList

private val logger = KotlinLogging.logger {}

class PrefixTrees internal constructor() : IPrefixTrees {
    private class Tree(val key: PrefixIterableKey<*>, val collection: PrefixCollection, val aloneLocation: TreeKeyLocation, val comparator: Comparator<Any?>) {
        fun find(name: String) = collection.find(name).sortedWith(comparator)
    }

    private val trees = CopyOnWriteArrayList<Tree>()
    private val nodes = CopyOnWriteArrayList<BaseFieldNode>()
    private var initializedFor: Any? = this

    override fun putTree(key: PrefixIterableKey<*>, collection: PrefixCollection, aloneLocation: TreeKeyLocation,
                         fieldLocation: TreeKeyLocation, comparator: Comparator<Any?>) {
        trees.removeIf { it.key == key }
        trees.add(Tree(key, collection, aloneLocation, comparator))
    }

    /** Adds [value] under [name] to the tree of [key]; dropped if there is no such tree yet (installers run again once there is). */
    fun put(key: PrefixIterableKey<*>, name: String, value: Any) {
        ensureInit()
        trees.firstOrNull { it.key == key }?.collection?.put(name, value)
    }

    fun remove(key: PrefixIterableKey<*>, name: String, value: Any) {
        trees.firstOrNull { it.key == key }?.collection?.remove(name, value)
    }

    /** The values named [name] in the trees of [keys], each tree's values in its own order. */
    fun find(keys: Iterable<PrefixIterableKey<*>>, name: String): List<Any> {
        ensureInit()
        return keys.flatMap { key -> trees.firstOrNull { it.key == key }?.find(name).orEmpty() }
    }

    /** The values named [name] in every tree, the NORMAL trees first. */
    fun findAlone(name: String): List<Any> {
        ensureInit()
        return trees.sortedBy { it.aloneLocation != TreeKeyLocation.NORMAL }.flatMap { it.find(name) }
    }

    internal fun fieldNodes(): List<BaseFieldNode> {
        ensureInit()
        return nodes
    }

    internal fun installNode(node: BaseFieldNode) {
        ensureInit()
        nodes.add(node)
    }

    internal fun uninstallNodes(field: IField) {
        nodes.removeIf { it.field == field }
    }

    /**
     * Fills the trees once per Spring context (ServiceLocator.context): the host's trees, then the
     * module's [IPrefixTreeCreator]s and [IPrefixTreeInstaller]s, each kind in the order of its ordinal.
     */
    @Synchronized
    fun ensureInit() {
        val context = (ServiceLocator.context as? ConfigurableApplicationContext)?.takeIf { it.isActive }
        if (initializedFor === context) return
        initializedFor = context
        trees.clear()
        nodes.clear()
        val keepOrder = Comparator<Any?> { _, _ -> 0 }
        putTree(ProjectsKey, PrefixCollection(::projectValues), TreeKeyLocation.NORMAL, TreeKeyLocation.NORMAL, keepOrder)
        putTree(StateGroupKey, PrefixCollection(::stateGroupValues), TreeKeyLocation.NORMAL, TreeKeyLocation.NORMAL, keepOrder)
        putTree(CustomFieldValuesKey, PrefixCollection(::customFieldValues), TreeKeyLocation.NORMAL, TreeKeyLocation.NORMAL, keepOrder)
        context ?: return
        context.getBeansOfType(IPrefixTreeCreator::class.java).values.sortedBy { it.getOrdinal() }.forEach { it.addPrefixTreeTo(this) }
        context.getBeansOfType(IPrefixTreeInstaller::class.java).values.sortedBy { it.getOrdinal() }.forEach { installer ->
            try {
                transactional { installer.install() }
            } catch (e: Exception) {
                logger.error(e) { "Prefix tree installer ${installer.javaClass.name} failed" }
            }
        }
    }
}

val prefixTrees = PrefixTrees()

object PrefixIterableFactory {
    fun createPrefixTree() = PrefixTree()
    fun createWildcardPrefixCollection(tree: PrefixTree): PrefixCollection = WildcardPrefixCollection(tree)
}

val prefixIterableFactory = PrefixIterableFactory

/** Whether [candidate] is the name [pattern] (ignoring case), or starts with it when [pattern] ends with `*`. */
internal fun nameMatches(candidate: String?, pattern: String): Boolean = candidate != null &&
    if (pattern.endsWith("*")) candidate.startsWith(pattern.dropLast(1), true) else candidate.equals(pattern, true)
