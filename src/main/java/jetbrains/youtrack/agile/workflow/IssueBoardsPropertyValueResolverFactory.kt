/*
 * Registers, as a Spring component, the resolver for the issue entity type's boards property. Each
 * create call builds a new IssueBoardsPropertyValueResolver bound to the given project, converted
 * to an XdProject.
 */
package jetbrains.youtrack.agile.workflow

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.metadata.EntityMetaData
import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory
import jetbrains.youtrack.api.workflow.wrappers.PropertyValueResolver
import jetbrains.youtrack.api.workflow.wrappers.SpecificPropertyValueResolverFactory
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import kotlinx.dnq.toXd
import org.springframework.stereotype.Component

@Component
class IssueBoardsPropertyValueResolverFactory : SpecificPropertyValueResolverFactory {

    override fun getTypeName() = XdIssue.entityType

    override fun getPropertyName() = IssueBoardsPropertyValueResolver.BOARDS

    override fun create(
        iterableWrapperFactory: IterableWrapperFactory?,
        project: Entity,
        entityMetaData: EntityMetaData,
        propertyName: String
    ): PropertyValueResolver {
        // The metadata and property name arguments are not used, because this factory serves only
        // one property.
        return IssueBoardsPropertyValueResolver(iterableWrapperFactory, project.toXd<XdProject>())
    }
}
