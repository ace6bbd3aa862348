// Stand-in for the host: the security log.
package jetbrains.youtrack.core

import mu.KLogger
import mu.KotlinLogging

open class KSecurityLogging {
    val securityLogger: KLogger = KotlinLogging.logger("security")
}
