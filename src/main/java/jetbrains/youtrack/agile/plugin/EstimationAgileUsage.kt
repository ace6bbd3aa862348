/*
 * Usage record for a board that estimates with the field; both arguments may be omitted.
 */
package jetbrains.youtrack.agile.plugin

import jetbrains.charisma.customfields.rest.CustomField
import jetbrains.youtrack.agile.settings.Agile

open class EstimationAgileUsage(customField: CustomField? = null, agile: Agile? = null) : CustomFieldAgileUsage(customField, agile)
