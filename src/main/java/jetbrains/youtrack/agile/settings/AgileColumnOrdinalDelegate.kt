/*
 * Reads a column's index as a primitive entity property named after the Kotlin property, and
 * writes it through the owning agile's setColumnOrdinal, which receives both the column and the
 * new value.
 */
package jetbrains.youtrack.agile.settings

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.gap.resource.metadata.PropertyDelegate
import kotlin.reflect.KProperty

class AgileColumnOrdinalDelegate : PropertyDelegate<AgileColumn, Int>() {
  public override operator fun getValue(thisRef: AgileColumn, property: KProperty<*>): Int {
    // The !! throws when the stored value is missing.
    return PrimitiveAssociationSemantics.get(thisRef.entity, property.name, Int::class.javaObjectType, null)!! as Int
  }

  public override operator fun setValue(thisRef: AgileColumn, property: KProperty<*>, value: Int) {
    thisRef.xdEntity.agile.setColumnOrdinal(thisRef.xdEntity, value)
  }
}
