// Stand-in for the host: marks a bean that lives once per node.
package jetbrains.youtrack.api.webr

annotation class LocalScoped
