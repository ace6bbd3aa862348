// Stand-in for the host's persistence library: a copy-on-write sorted map (readers take snapshots).
package jetbrains.exodus.core.dataStructures.persistent

import java.util.TreeMap

class Persistent23TreeMap<K : Comparable<K>, V> {
    @Volatile
    private var root: TreeMap<K, V> = TreeMap()

    class Entry<K, V>(val key: K, val value: V)

    open class ImmutableMap<K : Comparable<K>, V>(protected val map: TreeMap<K, V>) : Iterable<Entry<K, V>> {
        operator fun get(key: K): V? = map[key]
        fun containsKey(key: K) = map.containsKey(key)
        val isEmpty get() = map.isEmpty()
        fun size() = map.size
        override fun iterator(): Iterator<Entry<K, V>> = map.entries.map { Entry(it.key, it.value) }.iterator()
    }

    inner class MutableMap(map: TreeMap<K, V>) : ImmutableMap<K, V>(map) {
        fun put(key: K, value: V) {
            map[key] = value
        }

        fun remove(key: K): V? = map.remove(key)

        /**
         * This stub always installs its copy and returns true; Xodus returns false when another
         * write ended after this one began.
         */
        fun endWrite(): Boolean {
            root = map
            return true
        }
    }

    fun beginRead(): ImmutableMap<K, V> = ImmutableMap(root)
    fun beginWrite(): MutableMap = MutableMap(TreeMap(root))
}
