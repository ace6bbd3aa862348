/*
 * Converts value lists to and from one slash-joined string.
 */
package jetbrains.youtrack.agile.persistence.swimlane

import jetbrains.charisma.main.isEmpty

const private val SEPARATOR = "/"

internal fun Iterable<String>?.toValueString(): String? = if (this == null || this.isEmpty()) null else joinToString(SEPARATOR)
/**
 * Null or empty strings give an empty list; "A/B" gives [A, B].
 */
internal fun String?.toValues(): Iterable<String> = this?.takeIf { it.isNotEmpty() }?.split(SEPARATOR) ?: emptyList()
