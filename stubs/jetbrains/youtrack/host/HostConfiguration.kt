// Stand-in for the host: the host's own beans that the module's beans are wired with.
package jetbrains.youtrack.host

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.webr.runtime.listeners.EventsMultiplexerProxy
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.search.SavedSearchesTranslator
import jetbrains.youtrack.api.workflow.StateMachineProvider
import jetbrains.youtrack.api.workflow.WorkflowNamesConverter
import jetbrains.youtrack.event.persistent.EventProducerImpl
import org.springframework.context.ApplicationContext
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class HostConfiguration {
    @Bean
    open fun transientEntityStore(): TransientEntityStore = DnqUtils.store

    @Bean
    open fun eventsMultiplexerProxy() = EventsMultiplexerProxy()

    @Bean
    open fun eventProducer(context: ApplicationContext) = EventProducerImpl(DnqUtils.store, context)

    @Bean
    open fun savedSearchesTranslator() = SavedSearchesTranslator()

    @Bean
    open fun workflowNamesConverter() = WorkflowNamesConverter()

    @Bean
    open fun periodFieldType() = jetbrains.charisma.customfields.simple.common.periodFieldTypeExt

    /** The predefined field of saved searches; the module looks it up by this name. */
    @Bean
    open fun predefinedFieldSavedQuery() = jetbrains.charisma.keyword.predefinedFieldSavedQuery

    /** The stand-in has no workflows, so no field has a state machine. */
    @Bean
    open fun stateMachineProvider(): StateMachineProvider = object : StateMachineProvider {
        override fun hasStateMachine(issueProject: Entity, field: Entity) = false
        override fun setValueWithStateMachine(issue: Entity, field: Entity, values: List<Entity>) {}
        override fun getStateMachineEventToMove(issue: Entity?, field: Entity, value: Entity): String? = null
    }
}
