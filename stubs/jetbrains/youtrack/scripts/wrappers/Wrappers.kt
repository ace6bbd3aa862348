// Stand-in for the host: resolvers of entity-valued properties for workflows, and the sequences a workflow changes.
package jetbrains.youtrack.scripts.wrappers

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory
import jetbrains.youtrack.api.workflow.wrappers.PropertyValueResolver
import jetbrains.youtrack.api.workflow.wrappers.WorkflowSequence
import jetbrains.youtrack.scripts.wrappers.impl.SimplePropertyValueResolver
import kotlinx.dnq.XdEntity

/** Finds an entity of a type by the name a workflow gives it. */
interface EnumReferenceResolver<T> {
    fun getTypeName(): String
    fun resolve(enumReference: String?): T?
}

/**
 * A property whose values are entities of [entityType] (several when [isMultiValue]), for entities of [project].
 * Subclasses also tell what the current transaction changed ([getAddedLinks], [getRemovedLinks], [getOldValue],
 * [isChanged]).
 */
abstract class EntityValueResolver(
    factory: IterableWrapperFactory?, val project: Entity, val entityType: String, val isMultiValue: Boolean,
    val referenceResolver: EnumReferenceResolver<Any>
) : PropertyValueResolver {
    val iterableWrapperFactory: IterableWrapperFactory = factory ?: throw IllegalArgumentException("No iterable wrapper factory")

    abstract fun getPropertyName(): String
    abstract fun getAddedLinks(entity: TransientEntity): WorkflowSequence
    abstract fun getRemovedLinks(entity: TransientEntity): WorkflowSequence
    abstract fun getOldValue(entity: TransientEntity): Any
    abstract fun isChanged(entity: TransientEntity): Boolean

    /** A property of the values (e.g. `name` of a sprint): their stored property by default. */
    open fun resolveProperty(propName: String): PropertyValueResolver? = SimplePropertyValueResolver(iterableWrapperFactory, propName, "string")

    fun wrapImmutableIterable(values: List<Entity>): WorkflowSequence = WorkflowSequence(values)

    /** The host's value behind a workflow's value: the entity of a typed entity; anything else as it is. */
    fun unwrap(value: Any?): Any? = if (value is XdEntity) value.entity else value

    /** The entity a workflow names, if it is of [entityType]. */
    fun resolveReference(reference: String): Entity? = when (val value = referenceResolver.resolve(reference)) {
        is XdEntity -> value.entity
        is Entity -> value
        else -> null
    }?.takeIf { DnqUtils.isTypeOf(it.type, entityType) }
}

/** The values of a multi-valued property of [source]; adding and removing goes through [resolver] at once. */
class MutableIterableWrapper(private val source: Entity, private val resolver: PropertyValueResolver, values: List<Entity>) : WorkflowSequence(values) {
    /** What a resolver's `set` receives: the entities to add and to remove. */
    class ChangedIterable(val added: Iterable<*>?, val removed: Iterable<*>?)

    /** [value]: an entity, a typed entity, or a name the resolver resolves. */
    fun add(value: Any) {
        val entity = entityOf(value)
        if (entity in values) return
        resolver.set(source, ChangedIterable(listOf(entity), null))
        values += entity
    }

    fun remove(value: Any) {
        val entity = entityOf(value)
        if (entity !in values) return
        resolver.set(source, ChangedIterable(null, listOf(entity)))
        values -= entity
    }

    /** The changes of the current transaction, as the resolver tells them. */
    val added: WorkflowSequence get() = tracking.getAddedLinks(source as TransientEntity)
    val removed: WorkflowSequence get() = tracking.getRemovedLinks(source as TransientEntity)
    val oldValue: Any get() = tracking.getOldValue(source as TransientEntity)
    val isChanged: Boolean get() = tracking.isChanged(source as TransientEntity)

    private val tracking: EntityValueResolver
        get() = resolver as? EntityValueResolver ?: throw UnsupportedOperationException("${resolver.javaClass.simpleName} tells no changes")

    private fun entityOf(value: Any): Entity = when (value) {
        is Entity -> value
        is XdEntity -> value.entity
        is String -> (resolver as? EntityValueResolver)?.resolveReference(value) ?: throw IllegalArgumentException("Unknown value $value")
        else -> throw IllegalArgumentException("Not an entity: $value")
    }
}
