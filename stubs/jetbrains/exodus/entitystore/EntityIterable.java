// Stand-in for the host's persistence library: a lazily evaluated sequence of entities.
package jetbrains.exodus.entitystore;

public interface EntityIterable extends Iterable<Entity> {
    long size();

    boolean isEmpty();

    boolean contains(Entity entity);
}
