// Stand-in for the host's persistence library: reading a stored property or link by name.
package jetbrains.xodus.lang

import jetbrains.exodus.entitystore.Entity

operator fun Entity.get(name: String): Any? = getProperty(name) ?: getLink(name)
