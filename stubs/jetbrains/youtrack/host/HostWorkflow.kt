// Stand-in for the host: what a workflow does with an entity's property (e.g. `issue.sprints`), through the resolver beans.
package jetbrains.youtrack.host

import jetbrains.charisma.customfields.accessControl.AccessControlDomain
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.metadata.EntityMetaData
import jetbrains.exodus.query.metadata.SimplePropertyMetaDataImpl
import jetbrains.mps.webr.runtime.templateComponent.LogicException
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory
import jetbrains.youtrack.api.workflow.wrappers.PropertyValueResolver
import jetbrains.youtrack.api.workflow.wrappers.SpecificPropertyValueResolverFactory
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.security.getLoggedInUserOrNull
import jetbrains.youtrack.scripts.wrappers.MutableIterableWrapper
import jetbrains.youtrack.scripts.wrappers.impl.MultiFieldProvider
import jetbrains.youtrack.scripts.wrappers.impl.SimplePropertyValueResolver

/**
 * Each call runs as the logged-in user, in the current transaction (or a new one), like a workflow rule. A value
 * to add or remove is an entity, a typed entity, or a name that the property's resolver resolves.
 */
object HostWorkflow : IterableWrapperFactory {
    override fun getMutableIterableWrapper(source: Entity, resolver: PropertyValueResolver, values: List<Entity>): Any =
        MutableIterableWrapper(source, resolver, values)

    /**
     * The resolver of [property] of [entity]: made by the factory bean for the entity's type and the property, else
     * the stored property. A property that a [MultiFieldProvider] declares without WORKFLOW access is refused.
     */
    fun resolver(entity: Entity, property: String): PropertyValueResolver {
        val context = ServiceLocator.context ?: throw IllegalStateException("No context")
        fun matches(type: String, name: String) = DnqUtils.isTypeOf(entity.type, type) && name == property
        context.getBeansOfType(MultiFieldProvider::class.java).values.firstOrNull { matches(it.typeName, it.propertyName) }?.let {
            if (it.access[AccessControlDomain.WORKFLOW] != true) throw LogicException("${entity.type}.$property is not for workflows")
        }
        val factory = context.getBeansOfType(SpecificPropertyValueResolverFactory::class.java).values.firstOrNull { matches(it.typeName, it.propertyName) }
            ?: return SimplePropertyValueResolver(this, property, "string")
        val metaData = EntityMetaData(entity.type, entity.propertyNames.associateWith { SimplePropertyMetaDataImpl(it, "string") })
        return factory.create(this, entity.getLink("project"), metaData, property)
    }

    /** The value: for a multi-valued property a [MutableIterableWrapper] (with `added`, `removed`, `oldValue`, `isChanged`). */
    fun get(entity: Entity, property: String): Any? = transactional { accessible(entity, property, false).get(entity) }

    fun add(entity: Entity, property: String, value: Any) = transactional { values(entity, property).add(value) }

    fun remove(entity: Entity, property: String, value: Any) = transactional { values(entity, property).remove(value) }

    /** Sets a single value. */
    fun set(entity: Entity, property: String, value: Any) = transactional { accessible(entity, property, true).set(entity, value) }

    private fun accessible(entity: Entity, property: String, write: Boolean): PropertyValueResolver = resolver(entity, property).also {
        if (!it.isAccessible(entity, getLoggedInUserOrNull(), write)) throw LogicException("${entity.type}.$property is not ${if (write) "writable" else "readable"}")
    }

    private fun values(entity: Entity, property: String): MutableIterableWrapper =
        accessible(entity, property, true).get(entity) as? MutableIterableWrapper ?: throw IllegalArgumentException("${entity.type}.$property is not multi-valued")
}
