/*
 * Usage for boards that use the field as their state field, with no behavior of its own.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.charisma.customfields.rest.CustomField

open class StateAgileUsage(customField: CustomField? = null,
                           agile: Agile? = null) : CustomFieldAgileUsage(customField, agile)
