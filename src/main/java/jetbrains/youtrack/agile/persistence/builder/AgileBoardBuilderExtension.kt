package jetbrains.youtrack.agile.persistence.builder

import jetbrains.youtrack.agile.persistence.XdAgile

/**
 * A bean that adds its own settings to the boards that templates build.
 */
interface AgileBoardBuilderExtension {
    /**
     * Whether the extension applies to boards built by the template or builder of that name.
     */
    fun isSuitableFor(builderName: String): Boolean

    fun extend(agile: XdAgile)
}
