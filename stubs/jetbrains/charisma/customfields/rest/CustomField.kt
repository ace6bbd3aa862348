// Stand-in for the host: the REST entities of custom fields and project fields, and usages of fields.
package jetbrains.charisma.customfields.rest

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.main.entityDelegate
import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistent.Project
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.util.asIterable

open class CustomField : DatabaseEntity() {
    override val xdEntity: XdCustomFieldPrototype by entityDelegate()

    var name by string()

    /** The name under which an issue keeps its values of this field. */
    val associationId: String by readOnlyDelegate { xdEntity.id }
    val instances: Iterable<ProjectCustomField> by readOnlyDelegate {
        xdEntity.instances.asIterable().map { XodusDatabase.wrap(ProjectCustomField::class.java, it.entity) }
    }
}

open class ProjectCustomField : DatabaseEntity() {
    override val xdEntity: XdProjectCustomField by entityDelegate()

    val project: Project? by directed(Project::class)
    var emptyFieldText: String? by string().by("nullValueText")

    override fun canAccess() = xdEntity.isAccessible(Operation.READ, null)

    fun canUpdate(user: User): Boolean = xdEntity.isAccessible(Operation.UPDATE, user.xdEntity)
}

/** Something that uses a custom field, listed when the field is looked at or removed. */
abstract class CustomFieldUsage(open val customField: CustomField? = null) : Entity(), Secured {
    override fun canAccess(): Boolean = customField?.canAccess() ?: true
    override fun canUpdate(): Boolean = true
    open fun remove() {}
}

interface CustomFieldUsagesAnalyzer {
    fun getUsages(field: CustomField): Collection<CustomFieldUsage>
}
