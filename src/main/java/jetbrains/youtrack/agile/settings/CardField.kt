package jetbrains.youtrack.agile.settings

import jetbrains.charisma.customfields.rest.CustomField
import jetbrains.charisma.main.entityDelegate
import jetbrains.gap.resource.Entity
import jetbrains.youtrack.agile.persistence.card.XdCardField
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.helpers.directed_enum
import jetbrains.youtrack.gaprest.db.helpers.parent_many
import jetbrains.youtrack.gaprest.db.util.applyLink

/**
 * A REST entity for one field shown on a board card, backed by XdCardField. It links to its owning
 * CardSettings, a presentation value and the custom field it displays.
 */
open class CardField : DatabaseEntity() {
    override val xdEntity: XdCardField by entityDelegate()

    var parent: CardSettings? by parent_many(CardSettings::fields)
    var presentation: CardFieldPresentation? by directed_enum(CardFieldPresentation::class)
    var field: CustomField? by directed(CustomField::class)

    /**
     * After the base properties are copied, the presentation link and then the field link are
     * taken from the incoming entity.
     */
    override fun updateFrom(that: Entity) {
        super.updateFrom(that)

        this.applyLink(that, CardField::presentation)
        this.applyLink(that, CardField::field)
    }
}
