package jetbrains.youtrack.agile.settings

import jetbrains.charisma.customfields.rest.CustomField
import jetbrains.charisma.main.entityDelegate
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.sprint.Sprint
import jetbrains.youtrack.api.rest.RestPublic
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.util.applyLink

@RestPublic
open class SprintsSettings : DatabaseEntity() {

    /**
     * Settings are read from and written to the agile board entity.
     */
    override val xdEntity by entityDelegate<XdAgile>()

    //true if it is explicit sprint mode, otherwise it is implicit mode
    var isExplicit by delegate<Boolean> { IsExplicitDelegate(this) }

    //true if sprints are disabled
    var disableSprints by delegate<Boolean> { DisableSprintsDelegate(this) }

    //sprint custom field for implicit sprint mode
    var sprintSyncField by directed(CustomField::class)

    //issue search query, cleared when explicit sprint mode is turned on
    var explicitQuery by string()

    //default sprint for explicit sprint mode
    var defaultSprint by directed(Sprint::class)

    //hide subtasks of issues when they are assigned to sprints as separate cards
    var hideSubtasksOfCards by boolean()

    //cards can be assigned to several sprints simultaneously
    var cardOnSeveralSprints by boolean()

    //new issues are added to the board automatically
    var addNewIssueToKanban by boolean()

    /**
     * The mode flags are applied first because their setters clear sprintSyncField, defaultSprint,
     * explicitQuery and addNewIssueToKanban. Values applied after them therefore win over those
     * resets.
     */
    override fun updateFrom(that: Entity) {
        apply(that, SprintsSettings::isExplicit)
        apply(that, SprintsSettings::disableSprints)
        apply(that, SprintsSettings::explicitQuery)
        apply(that, SprintsSettings::hideSubtasksOfCards)
        apply(that, SprintsSettings::cardOnSeveralSprints)
        apply(that, SprintsSettings::addNewIssueToKanban)
        applyLink(that, SprintsSettings::sprintSyncField)
        applyLink(that, SprintsSettings::defaultSprint)
    }
}
