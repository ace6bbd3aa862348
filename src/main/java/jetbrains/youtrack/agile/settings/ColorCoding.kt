/*
 * Base REST entity for an agile board's color coding, attached to its parent board through
 * Agile::colorCoding and reusing that board's read and update permissions.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.gap.resource.Secured
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.api.rest.RestPublic
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.helpers.parent

@RestPublic
abstract class ColorCoding : DatabaseEntity(), Secured {
    var agile: Agile? by parent(Agile::colorCoding)

    /**
     * Both checks dereference agile with !!, so they throw if no parent board is set.
     */
    override fun canUpdate(): Boolean = agile!!.xdEntity.isAccessible(Operation.UPDATE)

    override fun canAccess(): Boolean = agile!!.xdEntity.isAccessible(Operation.READ)
}
