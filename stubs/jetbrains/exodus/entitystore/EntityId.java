// Stand-in for the host's persistence library: the id of a stored entity ("typeId-localId").
package jetbrains.exodus.entitystore;

public interface EntityId extends Comparable<EntityId> {
    int getTypeId();

    long getLocalId();
}
