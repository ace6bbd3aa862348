// Stand-in for the host: messages by key in the supported locales, read from the `l10n/*.properties`
// files on the class path (the host's and the module's).
package jetbrains.youtrack.api.l10n

import jetbrains.mps.internationalization.runtime.LocaleUtil
import org.springframework.core.io.support.PathMatchingResourcePatternResolver
import java.util.Locale
import java.util.Properties

class SupportedLocale(val locale: Locale)

object Localizer {
    private val messages: Map<Locale, Properties> by lazy {
        val result = HashMap<Locale, Properties>()
        PathMatchingResourcePatternResolver().getResources("classpath*:l10n/*.properties").forEach { resource ->
            val name = resource.filename!!.removeSuffix(".properties")
            val locale = name.substringAfter('_', "").takeIf { it.isNotEmpty() }?.let { Locale.forLanguageTag(it) } ?: LocaleUtil.DEFAULT_LOCALE
            resource.inputStream.reader(Charsets.UTF_8).use { result.getOrPut(locale) { Properties() }.load(it) }
        }
        result
    }

    val serverLocale: Locale get() = LocaleUtil.DEFAULT_LOCALE
    val supportedLocales: List<SupportedLocale> get() = messages.keys.map { SupportedLocale(it) }

    /** The message in the locale (else the default one), with `{0}`, `{1}`... replaced; the key itself if there is none. */
    fun getMsgInLocale(key: String, locale: Locale, vararg args: Any?): String {
        val text = messages[locale]?.getProperty(key) ?: messages[LocaleUtil.DEFAULT_LOCALE]?.getProperty(key) ?: key
        return args.foldIndexed(text) { i, acc, arg -> acc.replace("{$i}", arg.toString()) }
    }

    fun localizedMsg(key: String, vararg args: Any?): String = getMsgInLocale(key, serverLocale, *args)

    fun localizedMsgInServerLocale(key: String, vararg args: Any?): String = getMsgInLocale(key, serverLocale, *args)

    @JvmName("localizedMsgInServerLocaleOf")
    fun localizedMsgInServerLocale(key: String, args: Array<*>): String = getMsgInLocale(key, serverLocale, *args)

    fun getDefaultMsg(key: String): String = getMsgInLocale(key, LocaleUtil.DEFAULT_LOCALE)
}

val localizer = Localizer

interface TranslatableEnum {
    fun presentation(locale: Locale?): String
    fun presentation(): String = presentation(null)
    /** The name in the default locale, which names the value made of it. */
    fun getName(): String = presentation(LocaleUtil.DEFAULT_LOCALE)
}

/** An enum whose presentation is the message with its [localizationId]. */
interface IdBasedTranslatableEnum : TranslatableEnum {
    val localizationId: String

    override fun presentation(locale: Locale?): String = localizer.getMsgInLocale(localizationId, locale ?: localizer.serverLocale)
}

/** Told when the server's locale changes; translators run in their ordinal's order. */
interface ITranslator {
    fun toLocale(from: Locale, to: Locale)
    fun getOrdinal(): Int
}

interface PredefinedQueriesProvider {
    fun getPredefinedQueries(): Map<String, String>
}
