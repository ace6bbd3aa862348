// Stand-in for the host: the default locale and a message key with its arguments.
package jetbrains.mps.internationalization.runtime

import java.util.Locale

object LocaleUtil {
    @JvmField
    val DEFAULT_LOCALE: Locale = Locale.ENGLISH
}

class LocalizationObject(val key: String, vararg val args: Any?) {
    override fun toString() = jetbrains.youtrack.api.l10n.localizer.localizedMsg(key, *args)
}
