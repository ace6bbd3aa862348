/*
 * Repoints agile boards to a new estimation field when one custom field prototype replaces
 * another, as a Spring component implementing the replace callback.
 */
package jetbrains.youtrack.agile.persistence.listener

import jetbrains.charisma.customfields.common.CustomFieldPrototypeReplaceListener
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.youtrack.agile.persistence.XdAgile
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList
import org.springframework.stereotype.Component

@Component
class AgileEstimationFieldListener : CustomFieldPrototypeReplaceListener {
    /**
     * The matching boards are collected with toList before any are changed, so the loop never
     * walks a query whose condition its own assignments alter.
     */
    override fun replace(from: XdCustomFieldPrototype, to: XdCustomFieldPrototype) {
        // Boards estimating with the replaced prototype switch to the new one
        XdAgile.query(XdAgile::timePrototype eq from).toList().forEach { agile ->
            agile.timePrototype = to
        }
    }
}
