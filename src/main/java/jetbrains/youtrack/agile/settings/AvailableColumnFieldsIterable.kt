/*
 * Lazily turns custom field prototypes into REST CustomField objects: each next call takes the
 * next prototype and wraps its entity through XodusDatabase.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.rest.CustomField
import jetbrains.youtrack.gaprest.db.XodusDatabase

class AvailableColumnFieldsIterable(private val source: Iterable<XdCustomFieldPrototype>) : Iterable<CustomField> {
    override fun iterator(): Iterator<CustomField> {
        return object : Iterator<CustomField> {
            /**
             * Each iterator() call starts a fresh pass over source, so the iterable can be
             * traversed repeatedly.
             */
            private val itr = source.iterator()
            override fun next(): CustomField {
                val prototype = itr.next()
                return XodusDatabase.wrap(CustomField::class.java, prototype.entity)
            }

            override fun hasNext(): Boolean = itr.hasNext()
        }
    }
}
