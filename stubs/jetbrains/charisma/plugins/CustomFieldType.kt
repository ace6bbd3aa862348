// Stand-in for the host: a custom-field type read through untyped entities.
package jetbrains.charisma.plugins

import jetbrains.exodus.entitystore.Entity

interface CustomFieldType<A, B> {
    /** The issue's value of the field: an entity, a list of them, or a plain value. */
    fun getValue(issue: Entity, prototype: Entity): Any?
}
