/*
 * Usage for boards whose swimlane settings reference the field; all behavior is inherited
 * unchanged.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.charisma.customfields.rest.CustomField

open class SwimlaneSettingsAgileUsage(customField: CustomField? = null,
                                      agile: Agile? = null) : CustomFieldAgileUsage(customField, agile)
