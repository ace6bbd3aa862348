/*
 * Usage for boards that use the field for estimation; all behavior comes from
 * CustomFieldAgileUsage.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.charisma.customfields.rest.CustomField

open class EstimationAgileUsage(customField: CustomField? = null,
                                agile: Agile? = null) : CustomFieldAgileUsage(customField, agile)
