// Stand-in for the host: the values of multi-valued properties as a workflow sees them.
package jetbrains.youtrack.api.workflow.wrappers

import jetbrains.exodus.entitystore.Entity

interface IterableWrapperFactory {
    /** A sequence of [values] that a workflow may change; changes go to [resolver]. */
    fun getMutableIterableWrapper(source: Entity, resolver: PropertyValueResolver, values: List<Entity>): Any
}

/** Entities in order; read-only unless a subclass says otherwise. */
open class WorkflowSequence(values: List<Entity>) : Iterable<Entity> {
    protected val values = values.toMutableList()

    override fun iterator(): Iterator<Entity> = values.toList().iterator()
    override fun toString() = values.toString()
}
