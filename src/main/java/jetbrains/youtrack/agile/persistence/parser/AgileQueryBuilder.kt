/*
 * Builds agile search queries on top of a delegated query builder. It can append a board
 * has-clause, positive or negative, or a sprint value, and each append returns the builder so
 * calls can be chained.
 */
package jetbrains.youtrack.agile.persistence.parser

import jetbrains.charisma.parser.queryBuilderProvider
import jetbrains.youtrack.agile.persistence.XdSprint

class AgileQueryBuilder : DelegatingQueryBuilder(queryBuilderProvider.createBuilder()) {

    fun appendHasBoard(boardName: String, has: Boolean): AgileQueryBuilder {
        val presentation = getBoardPresentation(boardName)
        if (has) {
            appendPositiveHas(presentation)
        } else {
            appendNegativeHas(presentation)
        }
        return this
    }

    fun appendSprint(sprint: XdSprint): AgileQueryBuilder {
        // The sprint field is built on each call from the sprint's own board.
        append(BoardSprintField(sprint.agile), sprint.name)
        return this
    }
}
