// Stand-in for the host: placeholder of the REST entity Issue, which the REST stand-in replaces (then delete this file).
package jetbrains.charisma.persistent

open class Issue
