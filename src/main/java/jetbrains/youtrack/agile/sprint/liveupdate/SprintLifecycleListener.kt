/*
 * Local-scoped Spring bean that, on application stop, closes the sprint listener container and
 * then the backlog listener container against the transient entity store; start does nothing.
 */
package jetbrains.youtrack.agile.sprint.liveupdate

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.youtrack.api.application.AppLifecycleListener
import jetbrains.youtrack.api.webr.LocalScoped
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

@Component
@LocalScoped
class SprintLifecycleListener() : AppLifecycleListener {
    @Autowired
    private lateinit var container: SprintListenerContainer
    @Autowired
    private lateinit var backlogContainer: BacklogListenerContainer
    @Autowired
    @Qualifier("transientEntityStore")
    private lateinit var store: TransientEntityStore

    override fun start() {

    }

    override fun stop() {
        container.close(store)
        backlogContainer.close(store)
    }
}
