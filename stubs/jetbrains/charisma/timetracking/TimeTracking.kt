// Stand-in for the host: time tracking, kept in a project's period fields "Estimation" and "Spent time".
package jetbrains.charisma.timetracking

import jetbrains.charisma.customfields.complex.common.parser.CategorizedCustomField
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.simple.common.periodFieldType
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.parser.IField
import kotlinx.dnq.toXd

object TimeTrackingProvider {
    private const val SPENT_TIME = "Spent time"

    private fun isTimeTrackingPrototype(prototype: XdCustomFieldPrototype) = prototype.type == periodFieldType &&
        (prototype.name == SPENT_TIME || prototype.name == localizer.localizedMsg("youtrack.timetracking.estimation"))

    fun isTimeTrackingRelated(field: IField): Boolean = field is CategorizedCustomField && isTimeTrackingPrototype(field.prototype)

    /** The project's field of spent time; null when the project tracks no time. */
    fun getTimeTrackingSpentTime(project: Entity): Entity? =
        XdCustomFieldPrototype.findPrototype(SPENT_TIME)?.takeIf { it.type == periodFieldType }?.getProjectCustomField(project.toXd())?.entity
}

val timeTrackingProvider = TimeTrackingProvider
