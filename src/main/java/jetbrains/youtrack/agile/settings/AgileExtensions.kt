package jetbrains.youtrack.agile.settings

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.rest.RestPublic

/**
 * What a plug-in adds to a board.
 */
abstract class AgileExtension : DelegateProvider<AgileExtension>()

/**
 * A bean that extends boards; the agileExtensionProvider collects them.
 */
interface AgilePlugin {
    /**
     * The plug-in's extension of [agile]; null when the plug-in does not extend that board.
     */
    fun getExtension(agile: Agile): AgileExtension?
}

/**
 * The extensions that the plug-ins give a board, in the order of the plug-ins.
 */
@RestPublic
open class AgileExtensions(@get:JsonIgnore val agile: Agile? = null) : DelegateProvider<AgileExtensions>() {
    open val extensions: List<AgileExtension>
        get() = agile?.let { board -> agileExtensionProvider.extensions.mapNotNull { it.getExtension(board) } } ?: emptyList()
}

private val agileExtensionProvider: AgileExtensionProvider
    get() = ServiceLocator.getBean("agileExtensionProvider") as AgileExtensionProvider
