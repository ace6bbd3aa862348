/*
 * Resolves the owner of the entity given at construction, cast to Agile; !! throws
 * NullPointerException when owner is null.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.charisma.persistence.user.User
import jetbrains.gap.resource.Entity
import jetbrains.youtrack.gaprest.db.util.find

class OwnerLookup(private val entity: Entity) : (Agile) -> User {
    override fun invoke(agile: Agile): User {
        return (entity as Agile).owner!!.find()
    }
}
