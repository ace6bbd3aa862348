// Stand-in for the host: the mark of REST classes that are part of the public API.
package jetbrains.youtrack.api.rest

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class RestPublic
