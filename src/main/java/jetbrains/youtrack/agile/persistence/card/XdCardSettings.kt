/*
 * Models which fields a board shows on its cards. The board owns one settings entity, the settings
 * own the card-field children, and each card field links one custom field prototype and,
 * optionally, a named presentation.
 */
package jetbrains.youtrack.agile.persistence.card

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredStringProp

/**
 * The fields a board shows on its cards.
 */
class XdCardSettings(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdCardSettings>("CardSettings", LegacyStoreContainer)

    /**
     * This is the parent side of the board's cardSettings child link, and fields are in turn
     * children of these settings.
     */
    val agile: XdAgile by xdParent(XdAgile::cardSettings)
    val fields by xdChildren0_N(XdCardField::settings)
}

class XdCardField(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdCardField>("CardField", LegacyStoreContainer)

    val settings: XdCardSettings by xdParent(XdCardSettings::fields)
    /**
     * Deleting the prototype deletes this card field. Deleting a presentation only clears the
     * link, so the field is then shown with none.
     */
    var field by xdLink0_1(XdCustomFieldPrototype, onTargetDelete = OnDeletePolicy.CASCADE)
    var presentation by xdLink0_1(XdCardFieldPresentation, onTargetDelete = OnDeletePolicy.CLEAR)
}

/**
 * How a card shows a field.
 */
class XdCardFieldPresentation(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdCardFieldPresentation>("CardFieldPresentation", LegacyStoreContainer)

    /**
     * Required, so a presentation cannot be stored without a name.
     */
    var name by xdRequiredStringProp()
}
