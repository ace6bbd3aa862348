/*
 * Wraps another QueryBuilder and forwards each append call to it, replacing the held delegate with
 * whatever that call returns. Every append returns this wrapper, so chained calls keep passing
 * through it, and toQuery reads from the latest delegate. A subclass can override single methods
 * to change how one kind of term is built while the rest pass straight through.
 */
package jetbrains.youtrack.agile.persistence.parser

import jetbrains.charisma.parser.search.QueryBuilder
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdIssueFolder
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.persistent.XdIssueTag

/**
 * Protected and mutable so subclasses can read or swap it; after any append it holds the builder
 * returned by the latest call.
 */
open class DelegatingQueryBuilder(protected var delegate: QueryBuilder) : QueryBuilder {
    /**
     * Storing the returned builder instead of discarding it means a delegate that returns a new
     * builder per append still keeps every term.
     */
    override fun appendBy(user: XdUser): QueryBuilder = this.apply { delegate = delegate.appendBy(user) }

    override fun appendVoter(user: XdUser): QueryBuilder = this.apply { delegate = delegate.appendVoter(user) }

    override fun appendProject(project: XdProject): QueryBuilder = this.apply { delegate = delegate.appendProject(project) }

    override fun appendTag(tag: XdIssueTag): QueryBuilder = this.apply { delegate = delegate.appendTag(tag) }

    override fun appendIssueFolder(folder: XdIssueFolder): QueryBuilder = this.apply { delegate = delegate.appendIssueFolder(folder) }

    override fun appendPositiveHas(field: IField): QueryBuilder = this.apply { delegate = delegate.appendPositiveHas(field) }

    override fun appendNegativeHas(field: IField): QueryBuilder = this.apply { delegate = delegate.appendNegativeHas(field) }

    override fun appendLinks(issue: XdIssue): QueryBuilder = this.apply { delegate = delegate.appendLinks(issue) }

    override fun appendPositiveAloneValue(value: String): QueryBuilder = this.apply { delegate = delegate.appendPositiveAloneValue(value) }

    override fun appendNegativeAloneValue(value: String): QueryBuilder = this.apply { delegate = delegate.appendNegativeAloneValue(value) }

    override fun append(field: IField, value: String?): QueryBuilder = this.apply { delegate = delegate.append(field, value) }

    override fun appendPositive(field: String, value: String?): QueryBuilder = this.apply { delegate = delegate.appendPositive(field, value) }

    override fun appendNegative(field: String, value: String): QueryBuilder = this.apply { delegate = delegate.appendNegative(field, value) }

    override fun appendPositiveHas(field: String): QueryBuilder = this.apply { delegate = delegate.appendPositiveHas(field) }

    override fun appendNegativeHas(field: String): QueryBuilder = this.apply { delegate = delegate.appendNegativeHas(field) }

    /**
     * Not chained: it returns the delegate's query directly, so it includes every append made
     * through this wrapper beforehand.
     */
    override fun toQuery() = delegate.toQuery()
}
