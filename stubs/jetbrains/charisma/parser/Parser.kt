// Stand-in for the host: query builders, request builders, and what a parse result tells about its query.
package jetbrains.charisma.parser

import jetbrains.charisma.parser.search.QueryBuilder
import jetbrains.charisma.persistent.getXdLoggedInUser
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.api.parser.IParseResult
import jetbrains.youtrack.api.parser.SortProperty
import jetbrains.youtrack.context.Context
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdIssueFolder
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.persistent.XdIssueTag
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence

/** Writes query text that the parser reads back: terms joined by spaces, names and values in braces unless one plain word. */
class QueryTextBuilder : QueryBuilder {
    private val terms = ArrayList<String>()

    private fun add(term: String) = apply { terms += term }

    override fun appendBy(user: XdUser) = add("by: " + quote(user.login))
    override fun appendVoter(user: XdUser) = add("voter: " + quote(user.login))
    override fun appendProject(project: XdProject) = add("project: " + quote(project.shortName))
    override fun appendTag(tag: XdIssueTag) = add("tag: " + quote(tag.name))
    override fun appendIssueFolder(folder: XdIssueFolder) = add("saved search: " + quote(folder.entity.getProperty("name")?.toString() ?: folder.xdId))
    override fun appendPositiveHas(field: IField) = appendPositiveHas(field.presentation)
    override fun appendNegativeHas(field: IField) = appendNegativeHas(field.presentation)
    override fun appendPositiveHas(field: String) = add("has: " + quote(field))
    override fun appendNegativeHas(field: String) = add("has: -" + quote(field))
    override fun appendLinks(issue: XdIssue) = add("links: " + quote(issue.idReadable))
    override fun appendPositiveAloneValue(value: String) = add("#" + quote(value))
    override fun appendNegativeAloneValue(value: String) = add("-" + quote(value))
    override fun append(field: IField, value: String?) = appendPositive(field.presentation, value)
    override fun appendPositive(field: String, value: String?) = if (value == null) appendNegativeHas(field) else add(quote(field) + ": " + quote(value))
    override fun appendNegative(field: String, value: String) = add(quote(field) + ": -" + quote(value))
    override fun toQuery() = terms.joinToString(" ")

    private fun quote(text: String) =
        if (Regex("[\\p{L}\\p{N}_.]+").matches(text) && !text.equals("and", true) && !text.equals("or", true)) text else "{$text}"
}

object QueryBuilderProvider {
    fun createBuilder(): QueryBuilder = QueryTextBuilder()
}

val queryBuilderProvider = QueryBuilderProvider

class RequestBuilder(private val result: IParseResult, private val context: Context) {
    /** The issues the logged-in user finds with the query. */
    fun issues(): XdQuery<XdIssue> = result.getIssues(context, getXdLoggedInUser())
}

object RequestBuilderFactory {
    fun newRequestBuilder(result: IParseResult, context: Context) = RequestBuilder(result, context)
}

val requestBuilderFactory = RequestBuilderFactory

object ParseResultUtil {
    /** The query's `sort by:` properties; if there are none and [addDefault], [defaultSort]. */
    fun getSortProperties(result: IParseResult, defaultSort: SortProperty?, addDefault: Boolean): Collection<SortProperty> =
        (result as ParseResult).sortProperties.ifEmpty { if (addDefault) listOfNotNull(defaultSort) else emptyList() }

    /** Sorts by each property in turn (the first value of the field for the logged-in user); issues without a value go last. */
    fun sort(issues: XdQuery<XdIssue>, properties: Iterable<SortProperty>, context: Context): XdQuery<XdIssue> {
        val me = getXdLoggedInUser()
        val comparator = properties.map { property ->
            Comparator<XdIssue> { a, b ->
                val ka = sortKey(property, a, me)
                val kb = sortKey(property, b, me)
                when {
                    ka == null || kb == null -> compareValues(ka == null, kb == null)
                    ka.javaClass != kb.javaClass -> ka.toString().compareTo(kb.toString())
                    property.ascending -> compareValues(ka, kb)
                    else -> compareValues(kb, ka)
                }
            }
        }.reduceOrNull { a, b -> a.then(b) } ?: return issues
        return issues.asSequence().sortedWith(comparator).asQuery(XdIssue)
    }
}

val parseResultUtil = ParseResultUtil

/** A value of [field] in a query (typed after the field's name, or alone). */
class UsedFieldValue(val field: IField, val fieldValue: IFieldValue<*>, val negative: Boolean)

object UsedValuesUtil {
    fun getFieldValues(result: IParseResult): Map<IField, Iterable<UsedFieldValue>> = (result as ParseResult).used.groupBy { it.field }

    /** The values typed alone (`#Unresolved`, `Open`, `-Bug`). */
    fun getAloneFieldValues(result: IParseResult): Iterable<IFieldValue<*>> = (result as ParseResult).aloneValues

    /** The fields of `has:` terms. */
    fun getHasFields(result: IParseResult): Iterable<IField> = (result as ParseResult).hasFields

    /** Whether the query has words that are no value: text to search for. */
    fun hasTextSearch(result: IParseResult): Boolean = (result as ParseResult).hasText
}

val usedValuesUtil = UsedValuesUtil
