/*
 * Filters the injected board builder extensions by isSuitableFor on a builder name; a template is
 * looked up by its name.
 */
package jetbrains.youtrack.agile.plugin

import jetbrains.youtrack.agile.persistence.builder.AgileBoardBuilderExtension
import jetbrains.youtrack.agile.templates.AgileTemplate
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

/**
 * Finds the board builder extensions that suit a template.
 */
@Service("agileTemplatesService")
class AgileTemplatesService {
    /**
     * With no extension beans the list stays empty, so every lookup returns nothing.
     */
    @Autowired(required = false)
    var extensions: List<AgileBoardBuilderExtension> = emptyList()

    fun suitableExtensions(template: AgileTemplate): Collection<AgileBoardBuilderExtension> = suitableExtensions(template.name)

    fun suitableExtensions(builderName: String): Collection<AgileBoardBuilderExtension> = extensions.filter { it.isSuitableFor(builderName) }
}
