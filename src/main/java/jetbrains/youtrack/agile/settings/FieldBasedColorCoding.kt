/*
 * Colour coding driven by a custom field: the base copies the shared settings, then the prototype
 * link is applied on top.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.charisma.customfields.rest.CustomField
import jetbrains.charisma.main.entityDelegate
import jetbrains.gap.resource.Entity
import jetbrains.youtrack.agile.persistence.color.XdFieldBasedColorCoding
import jetbrains.youtrack.api.rest.RestPublic
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.util.applyLink

@RestPublic
open class FieldBasedColorCoding : ColorCoding() {
    override val xdEntity: XdFieldBasedColorCoding by entityDelegate()

    var prototype by directed(CustomField::class)

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        applyLink(that, FieldBasedColorCoding::prototype)
    }
}
