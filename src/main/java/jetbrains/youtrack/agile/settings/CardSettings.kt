/*
 * A REST entity for a board's card settings: a child collection of card fields under an Agile
 * parent, with access and update rights taken from that parent.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.charisma.main.entityDelegate
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.applyCollection
import jetbrains.youtrack.agile.persistence.card.XdCardSettings
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.helpers.child_many
import jetbrains.youtrack.gaprest.db.helpers.parent
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.gaprest.db.util.saveChild

open class CardSettings : DatabaseEntity(), Secured {
    override val xdEntity: XdCardSettings by entityDelegate()

    var parent: Agile? by parent(Agile::cardSettings)
    var fields: Collection<CardField> by child_many(CardField::class, CardSettings::fields)

    /**
     * Without a parent, both access and update are denied.
     */
    override fun canAccess(): Boolean = parent?.canAccess() ?: false
    override fun canUpdate(): Boolean = parent?.canUpdate() ?: false

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)

        applyCollection(that, CardSettings::fields) {
            it.fields.map {
                // An incoming field with an id is treated as existing, looked up and updated in
                // place; a field without an id is saved as a new child of these settings.
                if (it provides Entity::id)
                    it.find<CardField>().apply { updateFrom(it) }
                else
                    it.saveChild(this, CardSettings::fields)
            }
        }
    }
}
