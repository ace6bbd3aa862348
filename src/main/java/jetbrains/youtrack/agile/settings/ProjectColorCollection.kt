/*
 * Presents a ProjectBasedColorCoding's per-project colors as a mutable collection that holds no
 * elements and reads or writes the parent's xdEntity on each call. A color id of 0 marks a project
 * as uncolored: remove and clear write 0, while contains and isEmpty treat 0 as absent. Size is
 * the agile's project count, or 0 without an agile, whatever colors are set.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.charisma.persistence.customfields.FieldStyle
import jetbrains.charisma.persistent.Project
import jetbrains.youtrack.gaprest.db.XodusDatabase

open class ProjectColorCollection(val parent: ProjectBasedColorCoding) : MutableCollection<ProjectColor> {

    override fun add(element: ProjectColor): Boolean {
        // Throws if the element has no project or color, or if the color id does not parse as an
        // Int; always reports a change.
        parent.xdEntity.setProjectColor(element.project!!.xdEntity, element.color!!.id.toInt())

        return true
    }

    override fun addAll(elements: Collection<ProjectColor>): Boolean {
        elements.forEach { add(it) }

        return true
    }

    override fun clear() {
        parent.agile!!.projects.forEach {
            parent.xdEntity.setProjectColor(it.xdEntity, 0)
        }
    }

    override fun iterator(): MutableIterator<ProjectColor> {
        // Mapped into a separate list first, so iteration runs over a snapshot of the stored
        // colors, and removal through the iterator is rejected.
        val colors = parent.xdEntity.projectColors.entries.map {
            ProjectColor(XodusDatabase.wrap(Project::class.java, it.key.entity), FieldStyle(it.value))
        }
        val sourceIterator = colors.iterator()
        return object : MutableIterator<ProjectColor> {
            override fun hasNext() = sourceIterator.hasNext()

            override fun next() = sourceIterator.next()

            override fun remove() {
                throw UnsupportedOperationException()
            }
        }
    }

    override fun remove(element: ProjectColor): Boolean {
        return add(ProjectColor(element.project, FieldStyle(0)))
    }

    override fun removeAll(elements: Collection<ProjectColor>): Boolean {
        elements.forEach {
            remove(it)
        }

        return true
    }

    override fun retainAll(elements: Collection<ProjectColor>): Boolean {
        // not supported: leaves the colors unchanged
        return true
    }

    override val size: Int
        get() = parent.agile?.projects?.size ?: 0

    override fun contains(element: ProjectColor): Boolean {
        // A project absent from the stored map falls back to "0", so it counts as not contained,
        // just like one stored with id 0.
        return (projectColorCollection.find {it.project!!.id == element.project!!.id}?.color?.id ?: "0") != "0"
    }

    override fun containsAll(elements: Collection<ProjectColor>): Boolean {
        elements.forEach {
            if (!contains(it)) {
                return false
            }
        }

        return true
    }

    override fun isEmpty(): Boolean {
        return projectColorCollection.all { it.color!!.id == "0" }
    }

    private val projectColorCollection: Collection<ProjectColor> get() =
        parent.xdEntity.projectColors.entries.map {
            ProjectColor(XodusDatabase.wrap(Project::class.java, it.key.entity), FieldStyle(it.value))
        }

}
