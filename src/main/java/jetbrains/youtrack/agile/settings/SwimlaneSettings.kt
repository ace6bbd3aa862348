package jetbrains.youtrack.agile.settings

import jetbrains.charisma.keyword.FilterField
import jetbrains.charisma.main.entityDelegate
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.boolean
import jetbrains.youtrack.agile.persistence.swimlane.XdSwimlaneSettings
import jetbrains.youtrack.api.rest.RestPublic
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.helpers.parent

/**
 * Swimlanes of a board: by the values of a field (attribute based) or by issues (issue based).
 */
@RestPublic
abstract class SwimlaneSettings : DatabaseEntity(), Secured {
    override val xdEntity: XdSwimlaneSettings by entityDelegate()

    var enabled by boolean()

    abstract var field: FilterField

    var parent: Agile? by parent(Agile::swimlaneSettings)

    /**
     * Rights follow the owning board. Settings without a board deny both reading and updating.
     */
    override fun canAccess(): Boolean = parent?.canAccess() ?: false
    override fun canUpdate(): Boolean = parent?.canUpdate() ?: false

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        apply(that, SwimlaneSettings::enabled)
    }
}
