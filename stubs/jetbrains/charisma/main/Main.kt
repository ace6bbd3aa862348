// Stand-in for the host: small helpers on iterables, and periodic work.
package jetbrains.charisma.main

import java.util.Timer
import kotlin.concurrent.fixedRateTimer

fun Iterable<*>.getSize(): Int = count()

val Iterable<*>.isEmpty: Boolean
    @JvmName("isEmptyProperty") get() = !iterator().hasNext()
val Iterable<*>.isNotEmpty: Boolean
    @JvmName("isNotEmptyProperty") get() = iterator().hasNext()

fun Iterable<*>.isEmpty(): Boolean = !iterator().hasNext()
fun Iterable<*>.isNotEmpty(): Boolean = iterator().hasNext()

/** Runs [block] on [target] every [seconds] seconds, in the background. */
fun <T> periodicFor(target: T, seconds: Int, block: (T) -> Unit): Timer =
    fixedRateTimer(daemon = true, initialDelay = seconds * 1000L, period = seconds * 1000L) { block(target) }
