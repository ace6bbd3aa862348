/*
 * A board-bound custom field usage with no behavior of its own; access, update and removal all
 * follow CustomFieldAgileUsage.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.charisma.customfields.rest.CustomField

open class VersionAgileUsage(customField: CustomField? = null,
                             agile: Agile? = null) : CustomFieldAgileUsage(customField,
                                                                           agile)
