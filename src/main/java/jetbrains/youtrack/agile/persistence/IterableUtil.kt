package jetbrains.youtrack.agile.persistence

/**
 * The elements that pass the predicate, tested only as they are iterated.
 */
fun <T> Iterable<T>.filterLazy(predicate: (T) -> Boolean): Iterable<T> = Iterable { asSequence().filter(predicate).iterator() }
