/*
 * Collects the agile-board usages of a custom field by converting the field's entity to its
 * persistent prototype and running three queries: boards using it as a state field, in swimlane
 * settings, and for estimation. Each board found is wrapped as a REST Agile and paired with the
 * field in the matching usage subclass. Results are appended in that order, and duplicates are not
 * merged, so a board matched by two queries yields two usages.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.rest.CustomField
import jetbrains.charisma.customfields.rest.CustomFieldUsage
import jetbrains.charisma.customfields.rest.CustomFieldUsagesAnalyzer
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.agileEstimationUsages
import jetbrains.youtrack.agile.persistence.agileStateUsages
import jetbrains.youtrack.agile.persistence.swimlaneSettingsUsages
import jetbrains.youtrack.gaprest.db.XodusDatabase
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd

class CustomFieldAgileUsagesAnalyzer : CustomFieldUsagesAnalyzer {
    public override fun getUsages(field: CustomField): Collection<CustomFieldUsage> {
        val prototype: XdCustomFieldPrototype = field.entity.toXd()
        val result: MutableList<CustomFieldUsage> = ArrayList()
        result.addAll(prototype.agileStateUsages.wrap().map({ c -> StateAgileUsage(field, c) }))
        result.addAll(prototype.swimlaneSettingsUsages.wrap().map({ c -> SwimlaneSettingsAgileUsage(field, c) }))
        result.addAll(prototype.agileEstimationUsages.wrap().map({ c -> EstimationAgileUsage(field, c) }))
        return result
    }

    private fun XdQuery<XdAgile>.wrap(): Sequence<Agile> {
        // The sequence is lazy, so each persistent board is wrapped into the REST Agile type only
        // when addAll iterates it.
        return asSequence().map({ XodusDatabase.wrap(Agile::class.java, it.entity) })
    }
}
