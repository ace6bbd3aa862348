/*
 * Exposes the project colors of a ProjectBasedColorCoding as a child collection in which each
 * element can be replaced with PUT or removed with DELETE. Every element is wrapped in an
 * anonymous resource that edits the collection read from the parent through the reflective
 * property. Replace and delete checks both go to the parent board's access check. The collection
 * resource refuses direct deletion, and creation only resolves the submitted color to its stored
 * counterpart.
 */
package jetbrains.youtrack.agile.settings

import javax.ws.rs.DELETE
import javax.ws.rs.PUT
import javax.ws.rs.Produces
import javax.ws.rs.core.Response

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.EntityRemover
import jetbrains.gap.resource.components.EntityReplacer
import jetbrains.gap.resource.components.impl.ReadOnlyEntity
import jetbrains.gap.resource.components.impl.entity.ChildEntitySequenceResource
import jetbrains.gap.resource.metadata.MetaData

import kotlin.reflect.KClass
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty1

class ProjectColorSubResource(val property: KMutableProperty1<ProjectBasedColorCoding, *>, val parent: ProjectBasedColorCoding, val meta: MetaData, entity: jetbrains.gap.resource.Entity, parentProperty: KProperty1<*, *>, parentMeta : MetaData) : ChildEntitySequenceResource<ProjectBasedColorCoding, ProjectColor>(entity, parentProperty, parentMeta) {
    override fun getElementResource(element: ProjectColor): Any {
        return object : ReadOnlyEntity<ProjectColor>(element), EntityReplacer<ProjectColor>, EntityRemover<ProjectColor> {
            override val baseType: KClass<out ProjectColor>
                get() = ProjectColor::class

            override fun assertDeleteAccess() {
                assertAccess()
            }


            /**
             * Removes this element from the parent's collection, then adds the stored counterpart
             * of the new value, so a null value only removes it; the value as submitted is
             * returned, not the one found.
             */
            override fun doSet(value: ProjectColor?): ProjectColor? {
                @Suppress("UNCHECKED_CAST")
                val list = property.get(parent) as MutableCollection<ProjectColor>
                list.remove(element)
                if ( value != null ) {
                    list.add(value.find())
                }
                return value
            }

            override fun assertReplaceAccess() {
                assertAccess()
            }

            fun assertAccess() {
                // Throws a NullPointerException when the coding has no agile board, which blocks
                // both replacing and deleting.
                parent.agile!!.assertAccess()
            }

            /**
             * Kotlin requires naming the supertype whose implementation is used when more than one
             * supplies it, so each override picks the replacer or the remover.
             */
            override fun doReplace(newEntity: ProjectColor): ProjectColor = super<EntityReplacer>.doReplace(newEntity)

            @PUT
            override fun put(newEntity: Entity?): Entity = super<EntityReplacer>.put(newEntity)

            @DELETE
            @Produces("application/json")
            override fun delete(): Response = super<EntityRemover>.delete()

            override fun doDelete(): ProjectColor? = super<EntityRemover>.doDelete()
        }
    }

    override fun doDelete(entity: ProjectColor) {
        // Removal goes through an element's DELETE instead.
        throw UnsupportedOperationException()
    }

    override fun doCreate(entity: ProjectColor): ProjectColor = entity.find()
}
