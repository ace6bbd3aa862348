package jetbrains.youtrack.agile.settings

import jetbrains.gap.resource.components.ResourceFactory
import jetbrains.gap.resource.components.impl.DelegateBasedSubResourceGetter
import jetbrains.gap.resource.components.impl.delegate.SingleValueWithSubResources
import jetbrains.gap.resource.components.impl.entity.ChildEntitySequenceElementResource
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.youtrack.agile.sprint.Sprint
import jetbrains.youtrack.gaprest.db.resource.XodusChildEntitySequenceResource
import javax.ws.rs.NotFoundException
import kotlin.reflect.KMutableProperty1

/**
 * The sprints of a board: `agiles/{board}/sprints`.
 */
object SprintsResource : ResourceFactory<Agile, Collection<Sprint>> {
    override fun getSubResourceForEntity(parent: Agile, property: KMutableProperty1<Agile, Collection<Sprint>>, meta: MetaData): Any =
            SprintSubResource(this, meta, parent, property, parent, property, meta, Sprint::class.java)
}

/**
 * One sprint of a board: GET reads it, POST updates it, DELETE removes it through the sprints
 * resource, and `{path}` serves its properties (its board, its issues...).
 */
class SprintElementResource(val sprints: SprintSubResource,
                            val sprint: Sprint,
                            element: Sprint,
                            parent: SprintSubResource,
                            meta: MetaData) : ChildEntitySequenceElementResource<Agile, Sprint>(element, parent, meta), DelegateBasedSubResourceGetter<Sprint>

/**
 * The columns of a board's column settings. A column created here goes last.
 */
object AgileColumns : ResourceFactory<ColumnSettings, Collection<AgileColumn>> {
    override fun getSubResourceForEntity(parent: ColumnSettings, property: KMutableProperty1<ColumnSettings, Collection<AgileColumn>>, meta: MetaData): Any =
            object : XodusChildEntitySequenceResource<ColumnSettings, AgileColumn>(parent, property, meta, AgileColumn::class.java) {
                override fun doCreate(entity: AgileColumn): AgileColumn =
                        super.doCreate(entity).also { it.ordinal = parent.columns.size - 1 }
            }
}

/**
 * The colour coding of a board: GET reads it, POST updates it, `{path}` serves its properties;
 * the project colours of a coding by project are a collection of their own.
 */
class ColorCodingSubResource(val parent: Agile,
                             val property: KMutableProperty1<Agile, ColorCoding>,
                             val meta: MetaData) : SingleValueWithSubResources(property.get(parent) ?: throw NotFoundException()) {
    override fun doGetSubResource(path: String): Any {
        val coding = entity
        if (path == "projectColors" && coding is ProjectBasedColorCoding) {
            return ProjectColorSubResource(ProjectBasedColorCoding::projectColors, coding, meta, coding, ProjectBasedColorCoding::projectColors, meta)
        }
        return super.doGetSubResource(path)
    }
}
