package jetbrains.youtrack.agile

import org.springframework.context.annotation.ComponentScan
import org.springframework.context.annotation.Configuration

/**
 * The module's Spring configuration: the host adds it to its context, which then holds every bean
 * of the module.
 */
@Configuration
@ComponentScan("jetbrains.youtrack.agile")
open class AgileConfiguration
