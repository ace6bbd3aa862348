// Stand-in for the host: tree keys and the collections of field values found by name.
package jetbrains.youtrack.parser.api

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** Names a tree of field values. */
interface PrefixIterableKey<T>

/** A tree key that is its own identity (a Spring bean). */
interface IdentityPrefixCollectionKey<T> : PrefixIterableKey<T>

/** Values by name, names compared ignoring case; `name*` finds every name that starts with `name`. */
open class PrefixCollection(private val lookup: (String) -> Sequence<Any>) {
    fun find(name: String): List<Any> = lookup(name.trim()).distinct().toList()

    open fun put(name: String, value: Any): Unit = throw UnsupportedOperationException("Values of this tree are computed")
    open fun remove(name: String, value: Any): Unit = throw UnsupportedOperationException("Values of this tree are computed")
}

/** Installed values by lower-cased name. */
class PrefixTree {
    private val values = ConcurrentHashMap<String, CopyOnWriteArrayList<Any>>()

    fun put(name: String, value: Any) {
        values.computeIfAbsent(name.lowercase()) { CopyOnWriteArrayList() }.addIfAbsent(value)
    }

    fun remove(name: String, value: Any) {
        values[name.lowercase()]?.remove(value)
    }

    fun find(name: String, prefix: Boolean): Sequence<Any> = name.lowercase().let { key ->
        if (prefix) values.entries.asSequence().filter { it.key.startsWith(key) }.flatMap { it.value } else values[key].orEmpty().asSequence()
    }
}

/** A collection over an installed tree that reads a trailing `*` as a wildcard. */
class WildcardPrefixCollection(private val tree: PrefixTree) :
    PrefixCollection({ name -> if (name.endsWith("*")) tree.find(name.dropLast(1), true) else tree.find(name, false) }) {
    override fun put(name: String, value: Any) = tree.put(name, value)
    override fun remove(name: String, value: Any) = tree.remove(name, value)
}
