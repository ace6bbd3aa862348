/*
 * Keeps sprint removal consistent with the issues that point to the sprint. On start, an entity
 * adapter is registered with the events multiplexer for the XdSprint entity type, and on stop it
 * is unregistered. When a sprint entity is removed, the adapter finds the thread's transient
 * session. It then runs RemovedSyncBeforeConstraints on that session before constraints are
 * checked.
 */
package jetbrains.youtrack.agile.persistence

import com.jetbrains.teamsys.dnq.database.TransientSessionImpl
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityAdapter
import jetbrains.mps.webr.runtime.listeners.EventsMultiplexerProxy
import jetbrains.youtrack.api.application.AppLifecycleListener
import jetbrains.youtrack.api.webr.LocalScoped
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@LocalScoped
@Service
class RemoveSprintListener : AppLifecycleListener {

    @Autowired
    lateinit var eventsMultiplexerProxy: EventsMultiplexerProxy

    /**
     * The same adapter instance must be passed to both addListener and removeListener, so it is
     * held in a field rather than created per call.
     */
    val sprintsListener: EntityAdapter<Entity> = object : EntityAdapter<Entity>() {

        override fun removedSyncBeforeConstraints(removed: Entity) {
            // Relies on the removed entity being a TransientEntity and the thread session being a
            // TransientSessionImpl.
            val transientSession = (removed as TransientEntity).store.threadSession as TransientSessionImpl
            RemovedSyncBeforeConstraints(transientSession, removed).invoke()
        }
    }

    override fun start() {
        eventsMultiplexerProxy.addListener(XdSprint.entityType, sprintsListener)
    }

    override fun stop() {
        eventsMultiplexerProxy.removeListener(XdSprint.entityType, sprintsListener)
    }

}
