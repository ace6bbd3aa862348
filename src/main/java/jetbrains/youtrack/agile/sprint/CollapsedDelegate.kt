/*
 * Reads and writes a board column's collapsed flag directly on the persisted entity of its
 * AgileColumn, so the BoardColumn itself holds no copy.
 */
package jetbrains.youtrack.agile.sprint

import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.youtrack.agile.persistence.isCollapsed
import jetbrains.youtrack.agile.persistence.setCollapsed
import kotlin.reflect.KProperty

internal class CollapsedDelegate(private val column: BoardColumn) : PropertyDelegate<BoardColumn, Boolean>() {
  /**
   * Uses the column passed in at construction rather than thisRef, and requires agileColumn to be
   * non-null.
   */
  override fun getValue(thisRef: BoardColumn, property: KProperty<*>): Boolean {
    return column.agileColumn!!.xdEntity.isCollapsed()
  }

  override fun setValue(thisRef: BoardColumn, property: KProperty<*>, value: Boolean) {
    column.agileColumn!!.xdEntity.setCollapsed(collapsed = value)
  }
}
