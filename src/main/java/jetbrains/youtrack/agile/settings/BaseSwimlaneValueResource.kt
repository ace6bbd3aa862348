/*
 * Serves as a base for swimlane value resources that can be replaced or deleted but are otherwise
 * read-only. Both the replace and the delete checks use the parent swimlane settings' canUpdate.
 * When that check fails, a ForbiddenException with a localized message is thrown.
 */
package jetbrains.youtrack.agile.settings

import javax.ws.rs.ForbiddenException

import jetbrains.gap.resource.components.EntityRemover
import jetbrains.gap.resource.components.EntityReplacer
import jetbrains.gap.resource.components.impl.ReadOnlyEntity
import jetbrains.youtrack.agile.Localization

import kotlin.reflect.KClass

abstract class BaseSwimlaneValueResource(value: SwimlaneValue, open val parent: IssueBasedSwimlaneSettings) : ReadOnlyEntity<SwimlaneValue>(value),
        EntityReplacer<SwimlaneValue>, EntityRemover<SwimlaneValue> {
    override val baseType: KClass<out SwimlaneValue>
        get() = SwimlaneValue::class

    override fun assertReplaceAccess() {
        assertAccess()
    }

    override fun assertDeleteAccess() {
        assertAccess()
    }

    private fun assertAccess() {
        if (!parent.canUpdate()) {
            throw ForbiddenException(Localization.cantUpdateBoard())
        }
    }
}
