/*
 * An enum-style REST entity wrapping XdCardFieldPresentation, used as a card field's presentation.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.charisma.main.entityDelegate
import jetbrains.youtrack.agile.persistence.card.XdCardFieldPresentation
import jetbrains.youtrack.gaprest.db.util.EnumXdEntity

open class CardFieldPresentation : EnumXdEntity() {
    override val xdEntity: XdCardFieldPresentation by entityDelegate()

}
