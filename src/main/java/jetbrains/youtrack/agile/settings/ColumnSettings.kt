/*
 * Exposes an agile board's persistent entity as its column settings: the custom field whose values
 * form columns, the column list, a bundle warning flag and the values available for columns. The
 * read-only values are computed from the board on each read. updateFrom first applies the incoming
 * field, then reconciles the incoming columns into existing and newly saved children. Read and
 * update rights are the board's own.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.plugin.categorizedFieldService
import jetbrains.charisma.customfields.rest.CustomField
import jetbrains.charisma.main.entityDelegate
import jetbrains.charisma.main.getSize
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.applyCollection
import jetbrains.gap.resource.components.impl.delegate.IterableValueResourceFactory
import jetbrains.gap.resource.metadata.integer
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.agile.persistence.getAllFieldBundles
import jetbrains.youtrack.agile.persistence.getPossibleValues
import jetbrains.youtrack.agile.persistence.setColumnsCustomField
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.api.rest.RestPublic
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.gaprest.RestInternal
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.child_many
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.gaprest.db.util.saveChild
import kotlinx.dnq.query.size
import kotlinx.dnq.toXd

@RestPublic
open class ColumnSettings : DatabaseEntity(), Secured {
    override val xdEntity: XdAgile by entityDelegate()

    /**
     * Persisted under the "statePrototype" link rather than under the property name.
     */
    var field: CustomField? by directed(CustomField::class).by("statePrototype")

    /**
     * Columns are child entities that point back through AgileColumn::parent.
     */
    var columns: Collection<AgileColumn> by child_many(AgileColumn::class, AgileColumn::parent, "agile").by("columnSettings").resource(AgileColumns)

    /**
     * @deprecated We decided to drop this entirely, see JT-36433
     */
    @Deprecated("We decided to drop this entirely, see JT-36433")
    @RestInternal
    var maxTasksPerColumn: Int by integer()

    @RestInternal
    val showBundleWarning: Boolean by readOnlyDelegate {
        // Without a column field there are no bundles to check, so no warning.
        val currentField = field ?: return@readOnlyDelegate false
        val bundles = xdEntity.getAllFieldBundles(currentField.entity.toXd<XdCustomFieldPrototype>())
        // a warning is shown for several bundles or for a bundle shared between projects
        bundles.getSize() > 1 || bundles.asSequence().firstOrNull { it.projectFieldUsages.size() > 1 } != null
    }

    @RestInternal
    open val availableColumnFields: Iterable<AvailableAttributeValue> by readOnlyDelegate {
        // Assumes a column field is set; field!! throws when it is null.
        val categorizedField = categorizedFieldService.findCategorizedField(field!!.xdEntity)
        // Each possible value is paired with this board, wrapped as Agile, and the field's
        // category.
        xdEntity.getPossibleValues(field!!.xdEntity, xdLoggedInUser).map { value -> AvailableAttributeValue(value, XodusDatabase.wrap(Agile::class.java, entity), categorizedField) }
    }.resource(IterableValueResourceFactory())

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        // Runs only when the incoming payload carries a field; find resolves it to the stored
        // field before it is converted to a prototype.
        if (that is ColumnSettings && that.provides(ColumnSettings::field)) {
            xdEntity.setColumnsCustomField(find(that.field!!).entity.toXd<XdCustomFieldPrototype>())
        }
        if (that is ColumnSettings && that.provides(ColumnSettings::columns)) {
            applyCollection(that, ColumnSettings::columns) { settings ->
                settings.columns.map {
                    // An ordinal in the payload marks an existing column, which is found and
                    // updated in place; a column without one is saved as a new child.
                    if (it.provides(AgileColumn::ordinal)) {
                        find(it).also { c -> c.updateFrom(it) }
                    } else {
                        // The ordinal is read from columns.size after saveChild returns, so with
                        // four columns at that point the new one gets ordinal 3.
                        saveChild(it, this, ColumnSettings::columns).also { c ->  c.ordinal = columns.size - 1}
                    }
                }
            }
        }
    }

    override fun canAccess(): Boolean {
        // Permissions come from the board entity itself.
        return xdEntity.isAccessible(Operation.READ)
    }

    override fun canUpdate(): Boolean {
        return xdEntity.isAccessible(Operation.UPDATE)
    }
}
