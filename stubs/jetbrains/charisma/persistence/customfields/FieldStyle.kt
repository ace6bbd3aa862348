// Stand-in for the host: the colours of field values and cards, known by their index.
package jetbrains.charisma.persistence.customfields

import jetbrains.gap.resource.Entity

/** A colour, known by its index as a string ("0" is no colour); a request names it by that id. */
open class FieldStyle(private val index: Int = 0) : Entity() {
    override val id: String get() = detachedId ?: index.toString()
}
