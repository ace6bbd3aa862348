// Stand-in for the host: building query text, and the error of a query that cannot be read.
package jetbrains.charisma.parser.search

import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.context.Context
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdIssueFolder
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.persistent.XdIssueTag

/** Appends terms to a query; every append returns the builder to go on with. */
interface QueryBuilder {
    fun appendBy(user: XdUser): QueryBuilder
    fun appendVoter(user: XdUser): QueryBuilder
    fun appendProject(project: XdProject): QueryBuilder
    fun appendTag(tag: XdIssueTag): QueryBuilder
    fun appendIssueFolder(folder: XdIssueFolder): QueryBuilder
    fun appendPositiveHas(field: IField): QueryBuilder
    fun appendNegativeHas(field: IField): QueryBuilder
    fun appendPositiveHas(field: String): QueryBuilder
    fun appendNegativeHas(field: String): QueryBuilder
    fun appendLinks(issue: XdIssue): QueryBuilder
    fun appendPositiveAloneValue(value: String): QueryBuilder
    fun appendNegativeAloneValue(value: String): QueryBuilder
    /** `Field: value`; a null value gives `has: -Field`. */
    fun append(field: IField, value: String?): QueryBuilder
    fun appendPositive(field: String, value: String?): QueryBuilder
    fun appendNegative(field: String, value: String): QueryBuilder
    fun toQuery(): String
}

class ParseErrorException(val errors: List<*>, val context: Context, val key: String, message: String) :
    RuntimeException(message + ": " + errors.joinToString("; "))
