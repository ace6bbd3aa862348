// Stand-in for the host's persistence library: a set of longs.
package jetbrains.exodus.core.dataStructures.hash

class LongHashSet : java.util.HashSet<Long>()
