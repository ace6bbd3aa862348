// Stand-in for the host's persistence library: an entity seen through the current transaction.
package jetbrains.exodus.database;

import jetbrains.exodus.entitystore.Entity;

public interface TransientEntity extends Entity {
    TransientEntityStore getStore();

    Entity getPersistentEntity();

    boolean isNew();

    boolean isRemoved();

    boolean hasChanges(String property);
}
