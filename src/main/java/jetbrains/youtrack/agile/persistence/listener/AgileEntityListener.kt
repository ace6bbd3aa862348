/*
 * Lets module beans follow entity changes with typed entities. On start, AgileEntityListeners
 * wraps each bean in an adapter that converts the raw entities with toXd, then registers it with
 * the multiplexer under its type's name. It keeps every pair so that stop removes exactly those
 * adapters. Calling start twice without a stop in between registers each listener twice.
 */
package jetbrains.youtrack.agile.persistence.listener

import jetbrains.exodus.database.IEntityListener
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.webr.runtime.listeners.EventsMultiplexerProxy
import jetbrains.youtrack.api.application.AppLifecycleListener
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.toXd
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

/**
 * A listener of the changes of one entity type, told with typed entities.
 */
interface AgileEntityListener<T : XdEntity> {
    /**
     * The type whose entity-type name the listener is registered under. The unchecked cast in
     * start relies on toXd returning this type.
     */
    val entityType: XdEntityType<T>

    /**
     * The empty defaults let an implementation override only the events it needs.
     */
    fun addedSyncBeforeConstraints(added: T) {}
    fun addedSync(added: T) {}
    fun updatedSyncBeforeConstraints(old: T, current: T) {}
    fun updatedSync(old: T, current: T) {}
    fun removedSync(removed: T) {}
}

/**
 * Registers the module's entity listeners at start and removes them at stop.
 */
@Component
class AgileEntityListeners : AppLifecycleListener {
    @Autowired
    lateinit var eventsMultiplexerProxy: EventsMultiplexerProxy

    /**
     * Because the injection is optional, with no listener beans the list stays empty and start
     * registers nothing.
     */
    @Autowired(required = false)
    var listeners: List<AgileEntityListener<*>> = emptyList()

    /**
     * Kept so that stop can pass the same adapter instances to removeListener that start
     * registered.
     */
    private val registered = ArrayList<Pair<String, IEntityListener<Entity>>>()

    override fun start() {
        listeners.forEach { listener ->
            @Suppress("UNCHECKED_CAST")
            val typed = listener as AgileEntityListener<XdEntity>
            // Every callback converts each raw entity with toXd before calling the typed listener.
            // An update passes both the old and the current entity.
            val adapter = object : IEntityListener<Entity> {
                override fun addedSyncBeforeConstraints(added: Entity) = typed.addedSyncBeforeConstraints(added.toXd())
                override fun addedSync(added: Entity) = typed.addedSync(added.toXd())
                override fun updatedSyncBeforeConstraints(old: Entity, current: Entity) = typed.updatedSyncBeforeConstraints(old.toXd(), current.toXd())
                override fun updatedSync(old: Entity, current: Entity) = typed.updatedSync(old.toXd(), current.toXd())
                override fun removedSync(removed: Entity) = typed.removedSync(removed.toXd())
            }
            registered += typed.entityType.entityType to adapter
            eventsMultiplexerProxy.addListener(typed.entityType.entityType, adapter)
        }
    }

    override fun stop() {
        registered.forEach { (type, adapter) -> eventsMultiplexerProxy.removeListener(type, adapter) }
        // Cleared so that a later stop, without a start in between, removes nothing twice.
        registered.clear()
    }
}
