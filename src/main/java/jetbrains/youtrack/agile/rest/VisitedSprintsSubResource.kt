/*
 * Exposes each user's last visited sprint per agile board as a sub-resource. An element id names
 * an agile board, and it resolves to the sprint that the parent profile last visited on that
 * board.
 */
package jetbrains.youtrack.agile.rest

import javax.ws.rs.NotFoundException

import jetbrains.charisma.main.findById
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.impl.delegate.IterableValueWithSubResources
import jetbrains.youtrack.agile.settings.Agile
import jetbrains.youtrack.agile.sprint.Sprint
import jetbrains.youtrack.gaprest.db.XodusDatabase

import kotlinx.dnq.toXd

import kotlin.reflect.KProperty1

class VisitedSprintsSubResource(
        private val parent: AgileUserProfile,
        private val property: KProperty1<*, *>,
        entity: Entity,
        ownerProperty: KProperty1<*, *>
) : IterableValueWithSubResources<AgileUserProfile, Sprint> (entity, ownerProperty) {

    /**
     * Throws NotFoundException when the board is missing or removed, when there is no profile or
     * visited sprint, or when the sprint is removed.
     */
    override fun getElementById(id: String): Any {
        findById(Agile::class, id)?.entity?.let { agile ->
            if (agile.isRemoved) throw NotFoundException()
            parent.profile?.getLastVisitedSprint(agile.toXd())?.let {
                if (!it.isRemoved) return getElementResource(XodusDatabase.wrap(Sprint::class.java, it.entity))
            }
            throw NotFoundException()
        }
        throw NotFoundException()
    }
}
