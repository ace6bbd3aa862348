// Stand-in for the host: the bean through which code listens to entity changes of a type.
package jetbrains.mps.webr.runtime.listeners

import jetbrains.exodus.database.EventsMultiplexer
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import org.springframework.beans.factory.DisposableBean

class EventsMultiplexerProxy : EventsMultiplexer(DnqUtils.store), DisposableBean {
    override fun destroy() {
        DnqUtils.store.listeners.remove(this)
    }
}
