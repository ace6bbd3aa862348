/*
 * Finds every agile board that uses a given custom field and reports each use as a typed usage
 * record. getUsages converts the REST field to its persistent prototype and runs four board
 * queries on it: state, swimlane, estimation and card settings. The shared wrap helper turns each
 * matching persistent board into an Agile REST object, which is then tagged with the usage class
 * for that role.
 */
package jetbrains.youtrack.agile.plugin

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.rest.CustomField
import jetbrains.charisma.customfields.rest.CustomFieldUsage
import jetbrains.charisma.customfields.rest.CustomFieldUsagesAnalyzer
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.agileEstimationUsages
import jetbrains.youtrack.agile.persistence.agileStateUsages
import jetbrains.youtrack.agile.persistence.cardSettingsUsage
import jetbrains.youtrack.agile.persistence.swimlaneSettingsUsages
import jetbrains.youtrack.agile.settings.Agile
import jetbrains.youtrack.agile.settings.StateAgileUsage
import jetbrains.youtrack.agile.settings.SwimlaneSettingsAgileUsage
import jetbrains.youtrack.gaprest.db.XodusDatabase
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd
import org.springframework.stereotype.Component

@Component
class CustomFieldAgileUsagesAnalyzer : CustomFieldUsagesAnalyzer {
    override fun getUsages(field: CustomField): Collection<CustomFieldUsage> {
        val prototype = field.entity.toXd<XdCustomFieldPrototype>()
        val result = arrayListOf<CustomFieldUsage>()
        // Results are appended role by role in this fixed order, so a board that uses the field in
        // two roles appears once for each role.
        result.addAll(prototype.agileStateUsages.wrap().map { StateAgileUsage(field, it) })
        result.addAll(prototype.swimlaneSettingsUsages.wrap().map { SwimlaneSettingsAgileUsage(field, it) })
        result.addAll(prototype.agileEstimationUsages.wrap().map { EstimationAgileUsage(field, it) })
        result.addAll(prototype.cardSettingsUsage.wrap().map { CardSettingsAgileUsage(field, it) })
        return result
    }

    /**
     * Maps each persistent board lazily to its REST wrapper; the addAll calls consume the sequence
     * immediately.
     */
    private fun XdQuery<XdAgile>.wrap(): Sequence<Agile> = this.asSequence().map {
        XodusDatabase.wrap(Agile::class.java, it.entity)
    }
}
