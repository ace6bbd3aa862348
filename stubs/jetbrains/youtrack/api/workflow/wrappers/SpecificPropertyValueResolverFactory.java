// Stand-in for the host: a Spring bean that supplies the resolver of one property of one entity type.
package jetbrains.youtrack.api.workflow.wrappers;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.metadata.EntityMetaData;

/** Java, so that implementations may choose the nullability of the factory and the project. */
public interface SpecificPropertyValueResolverFactory {
    String getTypeName();

    String getPropertyName();

    /** [project]: the project of the entity, null for an entity without one. */
    PropertyValueResolver create(IterableWrapperFactory iterableWrapperFactory, Entity project, EntityMetaData entityMetaData, String propertyName);
}
