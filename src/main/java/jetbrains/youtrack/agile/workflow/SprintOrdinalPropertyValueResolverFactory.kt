/*
 * Spring component that supplies the "ordinal" property for sprint entities by creating a
 * SprintOrdinalPropertyValueResolver.
 */
package jetbrains.youtrack.agile.workflow

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.metadata.EntityMetaData
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory
import jetbrains.youtrack.api.workflow.wrappers.PropertyValueResolver
import jetbrains.youtrack.api.workflow.wrappers.SpecificPropertyValueResolverFactory
import org.springframework.stereotype.Component

@Component
class SprintOrdinalPropertyValueResolverFactory : SpecificPropertyValueResolverFactory {
    override fun getTypeName(): String {
        return XdSprint.entityType
    }

    override fun getPropertyName(): String {
        return "ordinal"
    }

    /**
     * The project may be null and is ignored, like the metadata, because the ordinal depends only
     * on the sprint's own board.
     */
    override fun create(iterableWrapperFactory: IterableWrapperFactory, project: Entity?, entityMetaData: EntityMetaData, propertyName: String): PropertyValueResolver {
        return SprintOrdinalPropertyValueResolver(iterableWrapperFactory)
    }
}
