/*
 * Exposes a stored agile board column as a REST entity whose properties are delegates over the
 * persistent column: a display string, resolved flag, ordinal, parent settings, WIP limit and
 * field values. Permission checks ask the owning agile whether it can be read or updated.
 * updateFrom copies only the properties the incoming entity provides, in order: ordinal, then WIP
 * limit, then field values.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.charisma.main.entityDelegate
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.agile.persistence.XdAgileColumn
import jetbrains.youtrack.agile.persistence.XdWipLimit
import jetbrains.youtrack.api.rest.RestPublic
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.bidir
import jetbrains.youtrack.gaprest.db.helpers.child_many
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.gaprest.db.util.saveChild
import kotlin.reflect.KProperty

@RestPublic
open class AgileColumn : DatabaseEntity(), Secured {
  override val xdEntity: XdAgileColumn by entityDelegate()

  /**
   * Joins every presentation with the default ", " separator, so a column with no values yields an
   * empty string.
   */
  open val presentation: String?
    get() = xdEntity.allPresentations.joinToString()

  /**
   * * false -> [jetbrains.youtrack.agile.persistence.XdAgileColumn.isResolved] == false
   * * true  -> [jetbrains.youtrack.agile.persistence.XdAgileColumn.isResolved] == true
   */
  private val isResolvedDelegate = readOnlyDelegate { xdEntity.isResolved }
  open val isResolved by isResolvedDelegate

  /**
   * Column index
   * * 0 -> [jetbrains.youtrack.agile.persistence.XdAgileColumn.ordinal] == 0
   * * 1 -> [jetbrains.youtrack.agile.persistence.XdAgileColumn.ordinal] == 1
   * * ...
   */
  private val ordinalDelegate = delegate<Int> { AgileColumnOrdinalDelegate() }
  /**
   * Writes go through the owning agile rather than straight to the column (see
   * AgileColumnOrdinalDelegate).
   */
  public var ordinal by ordinalDelegate

  /**
   * Reads wrap the owning agile's entity as ColumnSettings, so the parent is always the column's
   * own agile.
   */
  private val parentDelegate = nullableDelegate<ColumnSettings?> {
    object : PropertyDelegate<AgileColumn, ColumnSettings?>() {
      override fun getValue(thisRef: AgileColumn, property: KProperty<*>): ColumnSettings? =
        XodusDatabase.wrap(ColumnSettings::class.java, xdEntity.agile.entity)

      override fun setValue(thisRef: AgileColumn, property: KProperty<*>, value: ColumnSettings?) {
      }
    }
  }
  public var parent by parentDelegate

  /**
   * Bidirectional link: setting one side is tied to WIPLimit::column on the other.
   */
  private val wipLimitDelegate = bidir<WIPLimit>(WIPLimit::column)
  public var wipLimit by wipLimitDelegate

  /**
   * Column represents one or multiple field values
   */
  private val fieldValuesDelegate = child_many(AgileColumnFieldValue::class, AgileColumnFieldValue::column)
  public var fieldValues by fieldValuesDelegate

  override fun canUpdate() = xdEntity.agile.isAccessible(Operation.UPDATE)

  override fun canAccess() = xdEntity.agile.isAccessible(Operation.READ)

  /**
   * Properties the incoming entity does not provide are left untouched.
   */
  override fun updateFrom(that: Entity) {
    super.updateFrom(that)
    apply(this, that, AgileColumn::ordinal)
    if (that.provides(AgileColumn::wipLimit)) { // wipLimit
      // findOrCreate means an update creates the column's limit if it has none; the !! throws when
      // wipLimit is provided but null.
      XodusDatabase.wrap(WIPLimit::class.java, XdWipLimit.findOrCreate(this.xdEntity).entity)
        .updateFrom(((that as AgileColumn).wipLimit!!))
    }
    if (that.provides(AgileColumn::fieldValues)) { // fieldValues
      val thisCollection = this.fieldValues
      // Snapshot taken before adding, so the loop at the end deletes only the values the column
      // held before this update.
      val oldValues = thisCollection.toList()
      thisCollection.addAll((that as AgileColumn).fieldValues.map {
        if (it.provides(AgileColumnFieldValue::id)) { // fieldValues.id
          // A value with an id is looked up and its clone is added, keeping the added entry apart
          // from the snapshot that is deleted below. E.g. current [A, B], incoming [A with id, new
          // C]: adds A's clone and C, then deletes A and B.
          XodusDatabase.wrap(AgileColumnFieldValue::class.java, it.find().xdEntity.clone().entity)
        } else {
          saveChild(it, this, AgileColumnFieldValue::column)
        }
      })
      oldValues.forEach {
        it.delete()
      }
    }
  }
}
