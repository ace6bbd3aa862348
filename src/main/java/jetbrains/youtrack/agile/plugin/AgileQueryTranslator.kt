/*
 * Rewrites every agile board's explicit query from one locale to another. Each query goes to the
 * injected SavedSearchesTranslator together with the board's owner, and the translated text is
 * written back onto the board.
 */
package jetbrains.youtrack.agile.plugin

import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.api.l10n.ITranslator
import jetbrains.youtrack.api.search.SavedSearchesTranslator
import kotlinx.dnq.query.asSequence
import mu.KLogging
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component
import java.util.Locale

@Component
class AgileQueryTranslator : ITranslator {
    @Autowired
    lateinit var savedSearchTranslator: SavedSearchesTranslator

    companion object : KLogging()

    override fun getOrdinal(): Int = 3

    override fun toLocale(fromLocale: Locale, tolocale: Locale) {
        val agiles = XdAgile.all().asSequence()
        for (agile in agiles) {
            // Boards with a null or empty query are skipped, so the translator only receives
            // non-empty query text.
            if (agile.explicitQuery.isNullOrEmpty()) {
                continue
            }
            logger.info("Translating query for board " + agile.name)
            agile.explicitQuery = savedSearchTranslator.translateQuery(agile.explicitQuery, fromLocale, tolocale, agile.owner)
        }
    }
}
