// Stand-in for the host: a live-update event that names its type (the name of its Server-Sent Event).
package jetbrains.youtrack.event.persistent;

/** Java, so that callers may read {@code eventType} as a property and override the getter. */
public interface ITypedEvent {
    String getEventType();
}
