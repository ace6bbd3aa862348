// Stand-in for the host: a change recorded on an entity, as the activity stream shows it.
package jetbrains.youtrack.api.events;

import jetbrains.exodus.entitystore.Entity;

/** Java, so that callers may read {@code memberName} and {@code parent} as properties and override the getters. */
public interface Event {
    /** The event this one was made from (a proxy's source); null for a recorded event. */
    Event getParent();

    /** The changed link or property. */
    String getMemberName();

    Iterable<Entity> getAddedLinks();

    Iterable<Entity> getRemovedLinks();
}
