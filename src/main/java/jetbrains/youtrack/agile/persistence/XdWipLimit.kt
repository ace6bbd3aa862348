/*
 * Holds an optional lower and an optional upper work-in-progress bound for one agile column, which
 * owns the limit as its child.
 */
package jetbrains.youtrack.agile.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdNullableIntProp
import kotlinx.dnq.xdParent

class XdWipLimit(entity: Entity) : XdEntity(entity) {

    var column: XdAgileColumn by xdParent(XdAgileColumn::wipLimit)

    var min: Int? by xdNullableIntProp()
    var max: Int? by xdNullableIntProp()

    companion object : XdNaturalEntityType<XdWipLimit>("WIPLimit", LegacyStoreContainer) {

        // Reuses the column's existing limit; otherwise it creates one linked to the column, with
        // both bounds still null.
        fun findOrCreate(column: XdAgileColumn): XdWipLimit =
            column.wipLimit ?: XdWipLimit.new { this.column = column }

    }
}
