/*
 * Registers the default-sprint value under the key from Localization.defaultSprintKey, creating
 * one DefaultSprintFieldValue for each locale.
 */
package jetbrains.youtrack.agile.persistence.parser

import java.util.Locale

import jetbrains.charisma.keyword.LocalizedValueInstaller
import jetbrains.charisma.parser.filter.BaseFieldValue
import jetbrains.youtrack.agile.Localization
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.parser.api.IdentityPrefixCollectionKey

open class DefaultSprintFieldValueInstaller(treeKey: IdentityPrefixCollectionKey<BaseFieldValue<XdAgile>>) : LocalizedValueInstaller<XdSprint, DefaultSprintFieldValue>(treeKey) {
    override fun getKey(): String {
        return Localization.defaultSprintKey
    }

    override fun createValue(locale: Locale, shouldSuggest: Boolean): DefaultSprintFieldValue {
        // The name comes from the inherited getValueName for the locale, whereas the
        // current-sprint installer asks the localizer directly.
        return DefaultSprintFieldValue(getValueName(locale), shouldSuggest)
    }
}
