/*
 * Spring component that supplies the "sprints" property for issue entities. Each create call
 * builds a new IssueSprintsPropertyValueResolver for the project it is given.
 */
package jetbrains.youtrack.agile.workflow

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.metadata.EntityMetaData
import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory
import jetbrains.youtrack.api.workflow.wrappers.PropertyValueResolver
import jetbrains.youtrack.api.workflow.wrappers.SpecificPropertyValueResolverFactory
import jetbrains.youtrack.core.persistent.issue.XdIssue
import kotlinx.dnq.toXd
import org.springframework.stereotype.Component

@Component
class IssueSprintsPropertyValueResolverFactory : SpecificPropertyValueResolverFactory {
    override fun getTypeName(): String {
        return XdIssue.entityType
    }

    override fun getPropertyName(): String {
        return "sprints"
    }

    /**
     * The project entity is converted to XdProject so that the resolver can look up sprint
     * references and prototypes in that project. The metadata and property name arguments are not
     * used.
     */
    override fun create(iterableWrapperFactory: IterableWrapperFactory?, project: Entity, entityMetaData: EntityMetaData, propertyName: String): PropertyValueResolver {
        return IssueSprintsPropertyValueResolver(iterableWrapperFactory, project.toXd())
    }
}
