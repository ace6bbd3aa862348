// Stand-in for the host: how a workflow reads and writes one property of an entity.
package jetbrains.youtrack.api.workflow.wrappers;

import jetbrains.exodus.entitystore.Entity;

/** Java, so that implementations may choose the nullability of values and users. */
public interface PropertyValueResolver {
    Object get(Entity entity);

    void set(Entity entity, Object value);

    boolean has(Entity entity);

    boolean isAccessible(Entity entity, Entity user, boolean write);
}
