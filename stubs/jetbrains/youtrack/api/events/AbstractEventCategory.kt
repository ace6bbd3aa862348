// Stand-in for the host: a category of the activity stream; its Spring beans turn recorded events into activity items.
package jetbrains.youtrack.api.events

/** See jetbrains.youtrack.host.HostActivity for how the host applies a category. */
abstract class AbstractEventCategory(val id: String) {
    abstract fun match(e: Event): Boolean

    /** The event the activity item is made of; the recorded event itself by default. */
    open fun createProxyEvent(e: Event): Event = e

    /** The field the category's events belong to (an `IField` of the query language), if any. */
    open fun getField(event: Event): Any? = null

    abstract fun createActivity(e: Event): Any
}
