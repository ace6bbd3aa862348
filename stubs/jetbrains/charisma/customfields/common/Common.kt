// Stand-in for the host: hooks around custom fields (replace, multi-project replace) and the period type.
package jetbrains.charisma.customfields.common

import jetbrains.charisma.customfields.persistence.XdAbstractCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject

interface PeriodFieldTypeExt {
    fun getValueInMinutes(issue: XdIssue, prototype: XdAbstractCustomFieldPrototype): Int?
}

/** Told when every use of one prototype is replaced by another. */
interface CustomFieldPrototypeReplaceListener {
    fun replace(from: XdCustomFieldPrototype, to: XdCustomFieldPrototype)
}

/** Told when one prototype is replaced by another in some projects. */
interface CustomFieldMultiProjectReplaceHandler {
    fun handleReplace(from: XdCustomFieldPrototype, to: XdCustomFieldPrototype, projects: Iterable<XdProject>)
}
