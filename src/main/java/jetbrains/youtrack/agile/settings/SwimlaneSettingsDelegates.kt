/*
 * Property delegates map REST swimlane settings onto the stored swimlane entity: the filter field,
 * the issue-based swimlane names and the default card type. Each getter builds a fresh wrapper
 * from xdEntity, and each setter writes straight back to it. The values delegate returns a mutable
 * collection whose add and remove rewrite stringValues at once, and the factory passes that
 * property on to SwimlaneValuesSubResource.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.keyword.FilterField
import jetbrains.gap.resource.components.ResourceFactory
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.youtrack.agile.persistence.swimlane.XdAttributeBasedSwimlaneSettings
import jetbrains.youtrack.agile.persistence.swimlane.XdIssueBasedSwimlaneSettings
import kotlinx.dnq.toXd
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty

/**
 * The field of swimlane settings. A custom field is kept as its prototype; a predefined field
 * (attribute-based settings only) by its unique id.
 */
class SwimlaneFieldDelegate : PropertyDelegate<SwimlaneSettings, FilterField>() {
    override fun getValue(thisRef: SwimlaneSettings, property: KProperty<*>): FilterField =
            thisRef.xdEntity.filterFieldNullable?.let { FilterField(it) } ?: FilterField()

    override fun setValue(thisRef: SwimlaneSettings, property: KProperty<*>, value: FilterField) {
        val field = value.baseField
        // Null when no field is given and also when the given field has no custom field prototype.
        val prototype = field?.customFieldPrototype?.toXd<XdCustomFieldPrototype>()
        // Any other type of settings is left unchanged.
        when (val settings = thisRef.xdEntity) {
            is XdAttributeBasedSwimlaneSettings -> {
                settings.field = prototype
                // Only one of the two is kept: a custom field clears the presentation, and a field
                // without a prototype stores its uniqueId and clears field.
                settings.predefinedFieldPresentation = if (prototype == null) field?.uniqueId else null
            }
            is XdIssueBasedSwimlaneSettings -> prototype?.let { settings.field = it }
        }
    }
}

/**
 * The values of issue-based swimlanes, stored as their names: a live collection, so adding or
 * removing a value stores the names at once.
 */
class SwimlaneValuesDelegate : PropertyDelegate<IssueBasedSwimlaneSettings, Collection<SwimlaneValue>>() {
    override fun getValue(thisRef: IssueBasedSwimlaneSettings, property: KProperty<*>): Collection<SwimlaneValue> =
            object : AbstractMutableCollection<SwimlaneValue>() {
                // Read from the entity on every access, so size, iteration and the duplicate check
                // see the names as they are stored now.
                private val names: List<String> get() = thisRef.xdEntity.stringValues.toList()

                override val size: Int get() = names.size

                override fun iterator(): MutableIterator<SwimlaneValue> =
                        names.map { SwimlaneValue(it, thisRef) }.toMutableList().iterator()

                override fun add(element: SwimlaneValue): Boolean {
                    val name = element.name ?: return false
                    // Names stay unique: with names [A, B], adding B returns false and stores
                    // nothing, while adding C stores [A, B, C].
                    if (name in names) return false
                    thisRef.xdEntity.stringValues = names + name
                    return true
                }

                override fun remove(element: SwimlaneValue): Boolean {
                    if (element.name !in names) return false
                    // A null name is never in names, so the check above returns before the !! is
                    // reached.
                    thisRef.xdEntity.stringValues = names - element.name!!
                    return true
                }
            }

    override fun setValue(thisRef: IssueBasedSwimlaneSettings, property: KProperty<*>, value: Collection<SwimlaneValue>) {
        // Replaces every name at once, dropping nameless values and repeats: [A, null, A, B]
        // stores [A, B].
        thisRef.xdEntity.stringValues = value.mapNotNull { it.name }.distinct()
    }
}

/**
 * The card type of new cards in issue-based swimlanes, stored as the value's name.
 */
class DefaultCardTypeDelegate : PropertyDelegate<IssueBasedSwimlaneSettings, SwimlaneValue?>() {
    override fun getValue(thisRef: IssueBasedSwimlaneSettings, property: KProperty<*>): SwimlaneValue? =
            thisRef.xdEntity.defaultCardType?.let { SwimlaneValue(it, thisRef) }

    override fun setValue(thisRef: IssueBasedSwimlaneSettings, property: KProperty<*>, value: SwimlaneValue?) {
        // Null clears the stored default card type.
        thisRef.xdEntity.defaultCardType = value?.name
    }
}

/**
 * The values of issue-based swimlanes as a collection of their own: `.../swimlaneSettings/values`.
 */
object SwimlaneValuesResourceFactory : ResourceFactory<IssueBasedSwimlaneSettings, Collection<SwimlaneValue>> {
    @Suppress("UNCHECKED_CAST")
    override fun getSubResourceForEntity(parent: IssueBasedSwimlaneSettings, property: KMutableProperty1<IssueBasedSwimlaneSettings, Collection<SwimlaneValue>>, meta: MetaData): Any =
            SwimlaneValuesSubResource(property as KMutableProperty1<IssueBasedSwimlaneSettings, MutableCollection<SwimlaneValue>>, parent, meta,
                    parent, property, meta)
}
