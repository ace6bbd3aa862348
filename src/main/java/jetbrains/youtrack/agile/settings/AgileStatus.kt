package jetbrains.youtrack.agile.settings

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.youtrack.api.rest.RestPublic

/**
 * Whether a board can be shown, with the errors that keep it from being shown and the warnings
 * about it.
 */
@RestPublic
open class AgileStatus(@get:JsonIgnore val status: jetbrains.youtrack.agile.persistence.AgileStatus? = null) : DelegateProvider<AgileStatus>() {
    open val valid: Boolean get() = status?.isValid ?: true

    /**
     * A user action job on the board is still running; the board's other checks are skipped then.
     */
    open val hasJobs: Boolean get() = status?.jobRunning ?: false

    open val errors: List<String> get() = status?.errors ?: emptyList()

    open val warnings: List<String> get() = status?.warnings ?: emptyList()
}
