// Stand-in for the host's persistence library: untyped reads and writes of stored properties and links.
package com.jetbrains.teamsys.dnq.association

import jetbrains.exodus.entitystore.Entity

object AssociationSemantics {
    @JvmStatic
    fun getToOne(entity: Entity?, linkName: String): Entity? = entity?.getLink(linkName)
}

object DirectedAssociationSemantics {
    @JvmStatic
    fun setToOne(entity: Entity?, linkName: String, target: Entity?) {
        entity?.setLink(linkName, target)
    }
}

object UndirectedAssociationSemantics {
    /** Clears a many-to-many link from [entity]'s side and the opposite ends. */
    @JvmStatic
    fun clearOneToMany(entity: Entity, linkName: String, oppositeName: String) {
        entity.getLinks(linkName).toList().forEach { it.deleteLink(oppositeName, entity) }
        entity.deleteLinks(linkName)
    }
}

object PrimitiveAssociationSemantics {
    @JvmStatic
    fun <T> get(entity: Entity?, name: String, type: Class<T>?, default: T?): Any? = entity?.getProperty(name) ?: default

    @JvmStatic
    fun get(entity: Entity?, name: String, default: Any?): Any? = entity?.getProperty(name) ?: default
}
