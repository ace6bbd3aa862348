// Stand-in for the host: resolvers of stored simple properties for workflows, and declared multi-valued fields.
package jetbrains.youtrack.scripts.wrappers.impl

import jetbrains.charisma.customfields.accessControl.AccessControlDomain
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.metadata.SimplePropertyMetaDataImpl
import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory
import jetbrains.youtrack.api.workflow.wrappers.PropertyValueResolver

/** The stored property [propertyName]; any user reads it, a logged-in user writes it. */
open class SimplePropertyValueResolver(val iterableWrapperFactory: IterableWrapperFactory, val propertyName: String, val typeName: String) : PropertyValueResolver {
    override fun get(entity: Entity): Any? = entity.getProperty(propertyName)

    override fun set(entity: Entity, value: Any) {
        entity.setProperty(propertyName, value as Comparable<*>)
    }

    override fun has(entity: Entity): Boolean = get(entity) != null
    override fun isAccessible(entity: Entity, user: Entity?, write: Boolean): Boolean = !write || user != null
}

/** A predefined field kept under another stored name ([dbName]). */
class PredefinedSimpleFieldValueResolver(iterableWrapperFactory: IterableWrapperFactory, metaData: SimplePropertyMetaDataImpl, propertyName: String, private val dbName: String) :
    SimplePropertyValueResolver(iterableWrapperFactory, propertyName, metaData.primitiveTypeName ?: "string") {
    override fun get(entity: Entity): Any? = entity.getProperty(dbName)

    override fun set(entity: Entity, value: Any) {
        entity.setProperty(dbName, value as Comparable<*>)
    }
}

/** A bean that declares a multi-valued field of [typeName] and where it may be used; workflows need WORKFLOW access. */
class MultiFieldProvider {
    var typeName = ""
    var propertyName = ""
    var valueTypeName = ""
    var description = ""
    var access: Map<AccessControlDomain, Boolean> = emptyMap()
}
