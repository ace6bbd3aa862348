/*
 * Spring service that supplies AgilePlugin beans to ResourceExtensionProvider. Because the
 * injection is optional, the list stays empty when no plugins are registered.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.charisma.plugin.ResourceExtensionProvider

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service("agileExtensionProvider")
open class AgileExtensionProvider : ResourceExtensionProvider<Agile, AgileExtension, AgilePlugin>() {
    @Autowired(required = false)
    override var extensions: Collection<AgilePlugin> = emptyList()
}
