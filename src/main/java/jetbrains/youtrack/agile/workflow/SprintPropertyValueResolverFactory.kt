/*
 * Supplies a workflow property resolver for sprint entities: it reports its configured property
 * name and the sprint entity type, and create builds a predefined simple-field resolver over the
 * sprint's name property.
 */
package jetbrains.youtrack.agile.workflow

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.metadata.EntityMetaData
import jetbrains.exodus.query.metadata.SimplePropertyMetaDataImpl
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory
import jetbrains.youtrack.api.workflow.wrappers.PropertyValueResolver
import jetbrains.youtrack.api.workflow.wrappers.SpecificPropertyValueResolverFactory
import jetbrains.youtrack.scripts.wrappers.impl.PredefinedSimpleFieldValueResolver
import kotlinx.dnq.util.getDBName
import kotlinx.dnq.util.entityType

class SprintPropertyValueResolverFactory(private val propertyName: String) : SpecificPropertyValueResolverFactory {
  override fun getPropertyName(): String = propertyName

  override fun getTypeName(): String {
    return XdSprint.entityType
  }

  /**
   * Looks up the sprint name property in the supplied metadata and wraps it; the project and
   * propertyName arguments do not change the result.
   */
  override fun create(iterableWrapperFactory: IterableWrapperFactory, project: Entity?, entityMetaData: EntityMetaData, propertyName: String): PropertyValueResolver {
    // Resolves the stored database name of the sprint's name property
    val name: String = XdSprint::name.getDBName(XdSprint::class.entityType)
    // The cast throws if the metadata has no such property or it is not a simple property.
    val property: SimplePropertyMetaDataImpl = entityMetaData.getPropertyMetaData(name) as SimplePropertyMetaDataImpl
    // The same database name fills both name arguments of the resolver.
    return PredefinedSimpleFieldValueResolver(iterableWrapperFactory, property, name, name)
  }
}
