// Stand-in for the host's persistence library: a stored entity, read and written in the current transaction.
package jetbrains.exodus.entitystore;

import java.util.List;

public interface Entity extends Comparable<Entity> {
    EntityId getId();

    String getType();

    String toIdString();

    Comparable<?> getProperty(String name);

    boolean setProperty(String name, Comparable<?> value);

    boolean deleteProperty(String name);

    List<String> getPropertyNames();

    Entity getLink(String name);

    boolean setLink(String name, Entity target);

    boolean addLink(String name, Entity target);

    boolean deleteLink(String name, Entity target);

    void deleteLinks(String name);

    EntityIterable getLinks(String name);

    List<String> getLinkNames();

    boolean delete();
}
