// Stand-in for the host: translates a search from one locale's words to another's.
package jetbrains.youtrack.api.search

import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.persistent.user.XdUser
import java.util.Locale

open class SavedSearchesTranslator {
    private val keys = listOf("youtrack.states.unresolved", "youtrack.states.resolved")

    /** Replaces the localized keywords (`#Unresolved`...) of [from] by those of [to]. */
    fun translateQuery(query: String?, from: Locale, to: Locale, user: XdUser): String? {
        if (query == null) return null
        return keys.fold(query) { q, key -> q.replace(localizer.getMsgInLocale(key, from), localizer.getMsgInLocale(key, to)) }
    }
}
