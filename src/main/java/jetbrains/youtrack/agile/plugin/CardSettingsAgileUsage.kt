/*
 * Custom field usage by an agile board's card settings, with all behaviour inherited from
 * CustomFieldAgileUsage.
 */
package jetbrains.youtrack.agile.plugin

import jetbrains.charisma.customfields.rest.CustomField
import jetbrains.youtrack.agile.settings.Agile

open class CardSettingsAgileUsage(customField: CustomField? = null, agile: Agile? = null) : CustomFieldAgileUsage(customField, agile)
