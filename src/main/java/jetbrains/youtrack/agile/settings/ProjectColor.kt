package jetbrains.youtrack.agile.settings

import jetbrains.charisma.persistence.customfields.FieldStyle
import jetbrains.charisma.persistent.Project
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.youtrack.api.rest.RestPublic
import jetbrains.youtrack.gaprest.db.util.find as findStored
import kotlin.reflect.KProperty

/**
 * The colour of a project's cards on a board coloured by project. Known by its project's id.
 */
@RestPublic
open class ProjectColor(open var project: Project? = null,
                        open var color: FieldStyle? = null) : DelegateProvider<ProjectColor>() {
    override val id: String get() = project?.id ?: super.id

    /**
     * The colour with its project found in the store; a request names the project by id only.
     */
    fun find(): ProjectColor = ProjectColor(project?.findStored(), color)
}

/**
 * The project colours of a coding as a live collection over its stored colours; setting them
 * clears the colours and stores the new ones.
 */
class ProjectColorsDelegate : PropertyDelegate<ProjectBasedColorCoding, MutableCollection<ProjectColor>>() {
    override fun getValue(thisRef: ProjectBasedColorCoding, property: KProperty<*>): MutableCollection<ProjectColor> = ProjectColorCollection(thisRef)

    override fun setValue(thisRef: ProjectBasedColorCoding, property: KProperty<*>, value: MutableCollection<ProjectColor>) {
        ProjectColorCollection(thisRef).apply {
            clear()
            addAll(value)
        }
    }
}
