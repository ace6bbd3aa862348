// Stand-in for the host: `#Unresolved` and `#Resolved`, the groups of state values.
package jetbrains.charisma.customfields.complex.state.parser

import jetbrains.charisma.keyword.BaseField
import jetbrains.charisma.keyword.nameMatches
import jetbrains.charisma.parser.filter.NullableFieldValue
import jetbrains.youtrack.api.context.IContext
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.parser.AliasFlag
import jetbrains.youtrack.api.parser.FieldAlias
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.parser.api.IdentityPrefixCollectionKey
import java.util.Locale

/** Issues resolved ([fieldValue] true) or unresolved. */
class GroupStateFieldValue(resolved: Boolean, name: String) : NullableFieldValue<Boolean>(resolved, name, name, 0, true) {
    override fun getAloneField(): IField = StateGroupField
    override fun equals(other: Any?) = other is GroupStateFieldValue && other.fieldValue == fieldValue
    override fun hashCode() = fieldValue.hashCode()

    companion object {
        private const val UNRESOLVED = "youtrack.states.unresolved"
        private const val RESOLVED = "youtrack.states.resolved"

        @JvmStatic
        fun getUnresolvedInLocale(locale: Locale): String = localizer.getMsgInLocale(UNRESOLVED, locale)

        internal fun find(name: String): Sequence<GroupStateFieldValue> =
            localizer.supportedLocales.asSequence().map { it.locale }.flatMap { locale ->
                sequenceOf(false to UNRESOLVED, true to RESOLVED).map { (resolved, key) -> resolved to localizer.getMsgInLocale(key, locale) }
            }.filter { nameMatches(it.second, name) }.map { GroupStateFieldValue(it.first, it.second) }.distinct()
    }
}

/** The field `#Unresolved` and `#Resolved` belong to when typed alone: whether the issue is resolved. */
object StateGroupField : BaseField() {
    override fun getPresentation() = "resolved"
    override fun getAliases() = listOf(FieldAlias(0, "resolved", AliasFlag.toMask(AliasFlag.PRESENTATION)))
    override fun acceptsFieldValue(context: IContext, activity: IContext.Activity, projects: Iterable<XdProject>, value: IFieldValue<*>) =
        value is GroupStateFieldValue && activity == IContext.Activity.SEARCH

    override fun matchesIssue(issue: XdIssue, value: IFieldValue<*>?, context: IContext, me: XdUser): Boolean? =
        (value as? GroupStateFieldValue)?.let { issue.isResolved == it.fieldValue }
}

object StateGroupKey : IdentityPrefixCollectionKey<GroupStateFieldValue>

internal fun stateGroupValues(name: String): Sequence<Any> = GroupStateFieldValue.find(name)
