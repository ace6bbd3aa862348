package jetbrains.youtrack.agile.settings

import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.util.find
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty

/**
 * The column end of the link between a column and its WIP limit, stored as the limit's link
 * [name]. The limit always belongs to a column, so setting null keeps the column it has.
 */
fun columnBidirectional(name: String): PropertyDelegate<WIPLimit, AgileColumn?> = object : PropertyDelegate<WIPLimit, AgileColumn?>() {
    override fun getValue(thisRef: WIPLimit, property: KProperty<*>): AgileColumn? =
            thisRef.entity.getLink(name)?.let { XodusDatabase.wrap(AgileColumn::class.java, it) }

    override fun setValue(thisRef: WIPLimit, property: KProperty<*>, value: AgileColumn?) {
        value?.find()?.let { thisRef.xdEntity.column = it.xdEntity }
    }

    override fun name(property: KProperty<*>): String = name
}

/**
 * The bounds a WIP limit update copies: min, then max.
 */
val wipLimitUpdateFromFirst: KMutableProperty1<WIPLimit, Int?> = WIPLimit::min
val wipLimitUpdateFromSecond: KMutableProperty1<WIPLimit, Int?> = WIPLimit::max

/**
 * A bound that was never set is no limit.
 */
val wipLimitIntegerDefault: Int? = null
