/*
 * Registers the current-sprint value under the key from Localization.currentSprintKey, building
 * one CurrentSprintFieldValue for each locale it is asked for.
 */
package jetbrains.youtrack.agile.persistence.parser

import java.util.Locale

import jetbrains.charisma.keyword.LocalizedValueInstaller
import jetbrains.charisma.parser.filter.BaseFieldValue
import jetbrains.youtrack.agile.Localization
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.parser.api.IdentityPrefixCollectionKey

open class CurrentSprintFieldValueInstaller(treeKey: IdentityPrefixCollectionKey<BaseFieldValue<XdAgile>>) : LocalizedValueInstaller<XdSprint, CurrentSprintFieldValue>(treeKey) {
    override fun getKey(): String {
        return Localization.currentSprintKey
    }

    override fun createValue(locale: Locale, shouldSuggest: Boolean): CurrentSprintFieldValue {
        // The message for the key in that locale serves as both the option name and its
        // description.
        val option = localizer.getMsgInLocale(getKey(), locale)
        return CurrentSprintFieldValue(option, option, shouldSuggest)
    }
}
