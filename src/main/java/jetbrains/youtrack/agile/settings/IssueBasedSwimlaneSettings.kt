/*
 * Exposes issue-based swimlane settings as a REST resource backed by an
 * XdIssueBasedSwimlaneSettings entity, with values, field and default card type each read and
 * written through its own delegate. An update copies the base settings first, then passes each
 * incoming value through find before applying the values, and then applies field and default card
 * type.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.charisma.keyword.FilterField
import jetbrains.charisma.main.entityDelegate
import jetbrains.charisma.persistent.issueLinkTypeAux
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.youtrack.agile.persistence.swimlane.XdIssueBasedSwimlaneSettings
import jetbrains.youtrack.api.rest.RestPublic

@RestPublic
open class IssueBasedSwimlaneSettings: SwimlaneSettings() {
    companion object {
        val ISSUES = "Issue"

        /**
         * Computed on every access from the subtask link type's targetToSourceAssociationName
         * property; the cast throws if that property is not a String.
         */
        val CHILD_TO_PARENT_LINK_ID: String
            get() = issueLinkTypeAux.subtask.getProperty("targetToSourceAssociationName") as String
    }

    override val xdEntity: XdIssueBasedSwimlaneSettings by entityDelegate()

    var values: Collection<SwimlaneValue> by delegate<Collection<SwimlaneValue>> { SwimlaneValuesDelegate() }.resource(SwimlaneValuesResourceFactory)

    override var field: FilterField by delegate { SwimlaneFieldDelegate() }

    var defaultCardType: SwimlaneValue? by nullableDelegate { DefaultCardTypeDelegate() }

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        that as IssueBasedSwimlaneSettings

        apply(that, IssueBasedSwimlaneSettings::values) { that.values.map { it.find() } }
        apply(that, IssueBasedSwimlaneSettings::field)
        apply(that, IssueBasedSwimlaneSettings::defaultCardType)
    }
}
