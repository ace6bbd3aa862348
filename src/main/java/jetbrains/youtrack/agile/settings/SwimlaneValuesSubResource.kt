/*
 * Exposes the values of swimlane settings as a REST child collection, working on the collection
 * that property reads from parent. New and replacement values are always rebuilt as new
 * SwimlaneValue objects from only the incoming name and the parent, so other fields sent in the
 * request are not kept.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.impl.entity.ChildEntitySequenceResource
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.youtrack.gaprest.exception.require
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty1

class SwimlaneValuesSubResource(private val property: KMutableProperty1<IssueBasedSwimlaneSettings, MutableCollection<SwimlaneValue>>,
                                private val parent: IssueBasedSwimlaneSettings, private val metaData: MetaData, entity: Entity?, resourceProperty: KProperty1<IssueBasedSwimlaneSettings, Any>, resourceMetaData: MetaData) : ChildEntitySequenceResource<IssueBasedSwimlaneSettings, SwimlaneValue>(entity, resourceProperty, resourceMetaData) {
    override fun doDelete(entity: SwimlaneValue) {

    }

    /**
     * Checks the request against doCreateRequirement before building anything, so a rejected
     * request leaves the collection unchanged.
     */
    override fun doCreate(entity: SwimlaneValue): SwimlaneValue {
        require(entity, doCreateRequirement)
        val createdEntity = SwimlaneValue(entity.name, parent)
        property.get(parent).add(createdEntity)
        return createdEntity
    }

    override fun getElementResource(element: SwimlaneValue): Any {
        return object : BaseSwimlaneValueResource(element, parent) {
            /**
             * Removes the old element first, so a null value deletes it. A non-null value is
             * checked and a fresh value with its name is added in its place.
             */
            override fun doSet(value: SwimlaneValue?): SwimlaneValue? {
                val updatedValues: MutableCollection<SwimlaneValue> = property.get(parent)
                updatedValues.remove(element)
                if (value != null) {
                    require(value, doSetRequirement)
                    val result = SwimlaneValue(value.name, parent)
                    updatedValues.add(result)

                    return result
                } else return null
            }
        }
    }
}
