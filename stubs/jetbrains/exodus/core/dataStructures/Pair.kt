// Stand-in for the host's persistence library: a plain pair.
package jetbrains.exodus.core.dataStructures

open class Pair<F, S>(val first: F, val second: S) {
}
