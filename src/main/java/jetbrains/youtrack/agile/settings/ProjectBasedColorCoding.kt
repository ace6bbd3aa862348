/*
 * Color coding that gives each agile project a field style, stored on an XdProjectBasedColorCoding
 * entity and reached through a collection delegate. A new entity whose source supplies no project
 * colors gets the default palette before any supplied colors are resolved through find and
 * applied.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.charisma.main.entityDelegate
import jetbrains.charisma.persistence.customfields.FieldStyle
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.applyCollection
import jetbrains.gap.resource.metadata.delegate
import jetbrains.youtrack.agile.persistence.color.XdProjectBasedColorCoding
import jetbrains.youtrack.api.rest.RestPublic

@RestPublic
open class ProjectBasedColorCoding: ColorCoding() {
    companion object {
        val DEFAULT_PROJECT_COLORS = arrayOf<Int>(10, 20, 4, 11, 28, 13, 12, 2, 27, 9)
    }

    override val xdEntity: XdProjectBasedColorCoding by entityDelegate()

    open var projectColors: MutableCollection<ProjectColor> by delegate { ProjectColorsDelegate() }

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)

        if (entity.isNew && !that.provides(ProjectBasedColorCoding::projectColors)) {
            applyDefaultProjectColors()
        }
        applyCollection(that, ProjectBasedColorCoding::projectColors) { it.projectColors.map { it.find() } }
    }

    fun applyDefaultProjectColors() {
        // zip stops at the shorter list, so with 3 projects only styles 10, 20 and 4 are used, and
        // with 12 projects the last two get none; throws if agile is null.
        DEFAULT_PROJECT_COLORS.zip(agile!!.projects).forEach {
            projectColors.add(ProjectColor(it.second, FieldStyle(it.first)))
        }
    }
}
