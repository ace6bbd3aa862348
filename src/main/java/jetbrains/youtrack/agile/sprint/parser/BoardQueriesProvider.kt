/*
 * Supplies one predefined query, mapping "add Board " to the injected provider's board command
 * prefix.
 */
package jetbrains.youtrack.agile.sprint.parser

import jetbrains.youtrack.agile.plugin.IssueBoardsProvider
import jetbrains.youtrack.api.l10n.PredefinedQueriesProvider
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
open class BoardQueriesProvider : PredefinedQueriesProvider {
    @Autowired
    lateinit var issueBoardsProvider: IssueBoardsProvider

    /**
     * The prefix is read on each call, after injection.
     */
    override fun getPredefinedQueries() = mapOf("add Board " to issueBoardsProvider.boardCommandPrefix)
}
