/*
 * Describes a field that a project template attaches: its name, custom field type, how to create
 * its value bundle and which value is the default, plus a helper that turns a translatable enum
 * into a bundle element.
 */
package jetbrains.youtrack.agile.templates

import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import jetbrains.charisma.customfields.persistence.fields.XdLocalizableField
import jetbrains.charisma.customfields.plugin.XdCustomFieldType
import jetbrains.mps.internationalization.runtime.LocaleUtil
import jetbrains.youtrack.api.l10n.TranslatableEnum

interface AgileField<T : XdLocalizableField> {
    fun createBundle(name: String): XdFieldBundle<T>
    fun getDefaultValueName(): String
    fun getFieldType(): XdCustomFieldType<*>
    fun getFieldName(): String
    /**
     * Creates and localizes value with specified default locale
     */
    fun createLocalizedElement(bundle: XdFieldBundle<T>, value: TranslatableEnum): T {
        // The element is stored under its default-locale text. The current-locale text is added as
        // a localized name only when it differs, so under the default locale no extra name is set.
        val name = value.presentation(LocaleUtil.DEFAULT_LOCALE)
        val field = bundle.createElement(name)
        val presentation = value.presentation()
        if (name != presentation) {
            field.setLocalizedName(presentation)
        }
        return field
    }
}
