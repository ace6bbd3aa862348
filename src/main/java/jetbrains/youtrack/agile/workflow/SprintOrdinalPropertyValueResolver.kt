/*
 * Provides a computed, read-only integer "ordinal" for sprints: the sprint's position among its
 * board's sprints, worked out on each read. Scripts may read it, but any write is refused.
 */
package jetbrains.youtrack.agile.workflow

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory
import jetbrains.youtrack.scripts.wrappers.impl.SimplePropertyValueResolver
import kotlinx.dnq.query.indexOf
import kotlinx.dnq.toXd

class SprintOrdinalPropertyValueResolver(iterableWrapperFactory: IterableWrapperFactory) : SimplePropertyValueResolver(iterableWrapperFactory, "ordinal", "int") {
    override fun get(entity: Entity): Any {
        val sprint = entity.toXd<XdSprint>()
        // Zero-based position in the order of the board's sprint query, so the first sprint gives
        // 0 and the third gives 2.
        return sprint.agile.sprints.indexOf(sprint)
    }

    override fun has(entity: Entity): Boolean {
        // Every sprint reports a value, because the position is derived rather than stored.
        return true
    }


    override fun isAccessible(entity: Entity, user: Entity?, write: Boolean): Boolean {
        // Reads are allowed for any user, null included, and writes are denied.
        return !write
    }

    override fun set(entity: Entity, value: Any) {
        // Thrown whenever a write reaches this resolver.
        throw UnsupportedOperationException(localizer.localizedMsg("SprintOrdinalPropertyValueResolver.Field_{0}_of_type_{1}_is_readonly", propertyName, typeName))
    }
}
