// Stand-in for the host: reads a query into terms over the fields, and evaluates the terms on issues.
package jetbrains.charisma.parser

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.plugin.categorizedFieldService
import jetbrains.charisma.keyword.BaseField
import jetbrains.charisma.keyword.filterFieldAwares
import jetbrains.charisma.keyword.predefinedFieldService
import jetbrains.charisma.keyword.prefixTrees
import jetbrains.charisma.parser.Token.Kind
import jetbrains.charisma.parser.filter.BaseFieldNode
import jetbrains.charisma.parser.filter.BaseFieldValue
import jetbrains.charisma.parser.filter.ReadableFieldNode
import jetbrains.charisma.parser.filter.WriteableFieldNode
import jetbrains.charisma.persistence.security.excludeDraftsAndDeleted
import jetbrains.charisma.persistent.getXdLoggedInUser
import jetbrains.charisma.persistent.permissions
import jetbrains.exodus.query.Predicate
import jetbrains.youtrack.api.context.IContext
import jetbrains.youtrack.api.parser.AliasFlag
import jetbrains.youtrack.api.parser.FieldAlias
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.api.parser.IParseResult
import jetbrains.youtrack.api.parser.SortProperty
import jetbrains.youtrack.context.Context
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.security.issueSecurityService
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.intersect
import kotlinx.dnq.query.query
import kotlinx.dnq.query.union
import kotlinx.dnq.toXd

class ParseError(val message: String, val start: Int, val end: Int) {
    override fun toString() = message
}

internal class Token(val kind: Kind, val text: String, val start: Int, val end: Int) {
    enum class Kind { WORD, BRACED, COLON, COMMA, OPEN, CLOSE, MINUS, HASH, AND, OR }

    val isWord get() = kind == Kind.WORD || kind == Kind.BRACED
}

/** Words, `{braced text}`, `: , ( )`, and `-`/`#` at the start of a term; `and`/`or` are words of their own kind. */
internal fun tokenize(text: String, errors: MutableList<ParseError>): List<Token> {
    val tokens = ArrayList<Token>()
    var i = 0
    var termStart = true
    while (i < text.length) {
        val c = text[i]
        val symbol = when (c) { ':' -> Kind.COLON; ',' -> Kind.COMMA; '(' -> Kind.OPEN; ')' -> Kind.CLOSE; else -> null }
        when {
            c.isWhitespace() -> { i++; termStart = true }
            symbol != null -> { tokens += Token(symbol, c.toString(), i, i + 1); i++; termStart = true }
            c == '}' -> { errors += ParseError("Unexpected }", i, i + 1); i++ }
            c == '{' -> {
                val end = text.indexOf('}', i + 1).takeIf { it >= 0 } ?: text.length.also { errors += ParseError("Missing }", i, it) }
                tokens += Token(Kind.BRACED, text.substring(i + 1, end).trim(), i, minOf(end + 1, text.length))
                i = end + 1
                termStart = false
            }
            termStart && (c == '-' || c == '#') -> { tokens += Token(if (c == '-') Kind.MINUS else Kind.HASH, c.toString(), i, i + 1); i++; termStart = false }
            else -> {
                var end = i
                while (end < text.length && !text[end].isWhitespace() && text[end] !in ":,(){}") end++
                val word = text.substring(i, end)
                tokens += Token(if (word.equals("and", true)) Kind.AND else if (word.equals("or", true)) Kind.OR else Kind.WORD, word, i, end)
                i = end
                termStart = false
            }
        }
    }
    return tokens
}

internal fun List<Token>.words(from: Int, to: Int) = (from until to).joinToString(" ") { this[it].text }

/** The longest words from [from] up to [limit] for which [find] finds something (a list, if not empty): their end, and what was found. */
internal fun <T> List<Token>.longest(from: Int, limit: Int, find: (String) -> T?): Pair<Int, T>? =
    (limit downTo from + 1).asSequence().mapNotNull { j -> find(words(from, j))?.takeIf { it !is Collection<*> || it.isNotEmpty() }?.let { j to it } }.firstOrNull()

/** A node for the host's own fields: they may be searched by and changed by commands. */
private class HostFieldNode(field: IField, alias: FieldAlias) : BaseFieldNode(field, alias, 0), ReadableFieldNode, WriteableFieldNode

internal class FieldRef(val field: BaseField, val node: BaseFieldNode)

/** Finds fields and values by name, for a search or a command in [context]. */
internal class Resolver(val context: Context, val projects: List<XdProject>, val activity: IContext.Activity, val user: XdUser) {
    private val fields = HashMap<Pair<String, AliasFlag>, FieldRef?>()

    /**
     * The field named [name] whose alias allows [flag]: a predefined field, a custom field, then a field
     * of the [jetbrains.charisma.keyword.FilterFieldAware] beans or an installed field (a board's field).
     */
    fun field(name: String, flag: AliasFlag): FieldRef? = fields.getOrPut(name.lowercase() to flag) {
        fun BaseField.alias() = getAliases().firstOrNull { it.name.equals(name, true) && it.allows(flag) }
        val host = predefinedFieldService.fields.asSequence() +
            XdCustomFieldPrototype.all().asSequence().mapNotNull { categorizedFieldService.findCategorizedField(it) }
        // a field's own name wins over another field's alias ("state" of a kanban Stage)
        host.sortedByDescending { it.getAliases().first().name.equals(name, true) }
            .firstNotNullOfOrNull { f -> f.alias()?.let { ref(f, it) } } ?: run {
            val provided = filterFieldAwares().flatMap { it.getAccessibleFilterFields(user, setOf(it.getTypeWildCard()), true) }
            (provided + prefixTrees.fieldNodes().map { it.field }).filterIsInstance<BaseField>().firstNotNullOfOrNull { f -> f.alias()?.let { ref(f, it) } }
        }
    }

    /** [field] under [alias]: its installed node (a board's field), else a node of the host's. */
    fun ref(field: BaseField, alias: FieldAlias) = FieldRef(field, prefixTrees.fieldNodes().firstOrNull { it.field == field } ?: HostFieldNode(field, alias))

    /** The values of [field] named [name]: read by the field, or found in its trees, and accepted by it. */
    fun values(field: BaseField, name: String): List<BaseFieldValue<*>> =
        (field.parseValues(name) + prefixTrees.find(field.getTreeKeys(context), name)).filterIsInstance<BaseFieldValue<*>>()
            .filter { field.acceptsFieldValue(context, activity, projects, it) }.distinct()

    /** The values named [name] in every tree, each with the field it belongs to when typed alone. */
    fun aloneValues(name: String): List<Pair<BaseField, BaseFieldValue<*>>> =
        prefixTrees.findAlone(name).filterIsInstance<BaseFieldValue<*>>().filter { it.matchesContext(context) }.mapNotNull { value ->
            (value.getAloneField() as? BaseField)?.takeIf { it.acceptsFieldValue(context, activity, projects, value) }?.let { it to value }
        }.distinct()
}

internal class Eval(val context: Context, val me: XdUser)

internal abstract class Term {
    abstract fun issues(e: Eval): XdQuery<XdIssue>
    abstract fun matches(issue: XdIssue, e: Eval): Boolean
}

private fun scan(test: (XdIssue) -> Boolean): XdQuery<XdIssue> = XdIssue.all().query(Predicate { test(it.toXd()) })

/** The issue has one of [values] of [field] (none of them, if [negative]). */
internal class FieldTerm(val field: BaseField, val values: List<BaseFieldValue<*>>, val negative: Boolean) : Term() {
    private fun has(issue: XdIssue, value: BaseFieldValue<*>, e: Eval) =
        field.matchesIssue(issue, value, e.context, e.me) ?: (field.getValues(issue, e.me, null)?.contains(value) ?: false)

    override fun issues(e: Eval): XdQuery<XdIssue> = values.map { v -> field.filter(v, e.context, e.me) ?: scan { has(it, v, e) } }
        .reduce { a, b -> a union b }.let { if (negative) XdIssue.all().exclude(it) else it }

    override fun matches(issue: XdIssue, e: Eval) = values.any { has(issue, it, e) } != negative
}

internal class HasTerm(private val field: BaseField, private val positive: Boolean) : Term() {
    override fun issues(e: Eval): XdQuery<XdIssue> = (field.filterHasField(e.context, e.me) ?: scan { field.matchesHasField(it, e.context, e.me) })
        .let { if (positive) it else XdIssue.all().exclude(it) }

    override fun matches(issue: XdIssue, e: Eval) = field.matchesHasField(issue, e.context, e.me) == positive
}

/** A word that is no value: the issue's summary contains it, or it is the issue's id. */
internal class TextTerm(private val text: String, private val negative: Boolean) : Term() {
    override fun issues(e: Eval) = scan { matches(it, e) }
    override fun matches(issue: XdIssue, e: Eval) = (issue.summary.orEmpty().contains(text, true) || issue.idReadable.equals(text, true)) != negative
}

/** All of [terms] (and) or one of them (or). */
internal class GroupTerm(private val terms: List<Term>, private val all: Boolean) : Term() {
    override fun issues(e: Eval): XdQuery<XdIssue> =
        if (terms.isEmpty()) XdIssue.all() else terms.map { it.issues(e) }.reduce { a, b -> if (all) a intersect b else a union b }

    override fun matches(issue: XdIssue, e: Eval) = if (all) terms.all { it.matches(issue, e) } else terms.any { it.matches(issue, e) }
}

/** What a term that could not be read stands for. */
internal object NoneTerm : Term() {
    override fun issues(e: Eval) = XdIssue.emptyQuery()
    override fun matches(issue: XdIssue, e: Eval) = false
}

/**
 * `term term ...` (and; values of one field are alternatives), `a or b`, `( )`; a term is `Field: v1, -v2`, `has: F, -G`, `sort by: F asc, G desc`,
 * `#value`, `-value`, a value alone, or a word to search for. Names and values are one or more words, or `{braced}`.
 */
internal class QueryParser(private val text: String, private val resolver: Resolver) {
    private val errors = ArrayList<ParseError>()
    private val tokens = tokenize(text, errors)
    private var pos = 0
    private val sort = ArrayList<SortProperty>()
    private val used = ArrayList<UsedFieldValue>()
    private val alone = LinkedHashSet<IFieldValue<*>>()
    private val hasFields = ArrayList<IField>()
    private val nodes = ArrayList<BaseFieldNode>()
    private var hasText = false

    fun parse(): ParseResult {
        val terms = arrayListOf(parseOr())
        while (pos < tokens.size) {
            error("Unexpected ${tokens[pos].text}", pos)
            pos++
            terms += parseOr()
        }
        val root = if (terms.size == 1) terms[0] else GroupTerm(terms, true)
        return ParseResult(resolver.projects, root, sort, errors, used, alone.toList(), hasFields, hasText, nodes)
    }

    private fun peek(): Token? = tokens.getOrNull(pos)
    private fun at(i: Int, kind: Kind) = tokens.getOrNull(i)?.kind == kind
    private fun error(message: String, from: Int, to: Int = from + 1) {
        errors += ParseError(message, tokens.getOrNull(from)?.start ?: text.length, tokens.getOrNull(to - 1)?.end ?: text.length)
    }

    private fun runEnd(from: Int): Int {
        var i = from
        while (tokens.getOrNull(i)?.isWord == true) i++
        return i
    }

    private fun isSpecial(name: String) = name.equals("has", true) || name.equals("sort by", true)

    /** Where the field name before the colon at [end] starts: the longest known name; else the last word. */
    private fun fieldNameStart(from: Int, end: Int): Int =
        (from until end).firstOrNull { isSpecial(tokens.words(it, end)) || resolver.field(tokens.words(it, end), AliasFlag.SEARCH) != null } ?: (end - 1)

    /** The end of the words from [from] that may form a value: up to the next field name, if a colon follows. */
    private fun valueLimit(from: Int): Int = runEnd(from).let { end -> if (at(end, Kind.COLON) && end > from) fieldNameStart(from, end) else end }

    private fun parseOr(): Term {
        val parts = arrayListOf(parseAnd())
        while (peek()?.kind == Kind.OR) {
            pos++
            parts += parseAnd()
        }
        return if (parts.size == 1) parts[0] else GroupTerm(parts, false)
    }

    private fun parseAnd(): Term {
        val terms = ArrayList<Term>()
        while (true) {
            val token = peek() ?: break
            when (token.kind) {
                Kind.CLOSE, Kind.OR -> break
                Kind.AND -> pos++
                Kind.OPEN -> {
                    pos++
                    terms += parseOr()
                    if (at(pos, Kind.CLOSE)) pos++ else error("Missing )", pos)
                }
                Kind.MINUS, Kind.HASH -> {
                    pos++
                    prefixed(token.kind == Kind.MINUS, terms)
                }
                Kind.WORD, Kind.BRACED -> run(terms)
                Kind.COLON, Kind.COMMA -> {
                    error("Unexpected ${token.text}", pos)
                    pos++
                }
            }
        }
        return if (terms.size == 1) terms[0] else GroupTerm(terms, true)
    }

    /** `-value` (none of the value, or a word not to find) and `#value`. */
    private fun prefixed(negative: Boolean, terms: MutableList<Term>) {
        val limit = valueLimit(pos)
        if (limit == pos) return error("Value expected", pos - 1)
        val found = tokens.longest(pos, limit) { resolver.aloneValues(it) }
        when {
            found != null -> {
                addAlone(terms, found.second, negative)
                pos = found.first
            }
            negative -> {
                terms += TextTerm(tokens[pos++].text, true)
                hasText = true
            }
            else -> {
                error("Unknown value ${tokens[pos].text}", pos++)
                terms += NoneTerm
            }
        }
    }

    private fun run(terms: MutableList<Term>) {
        val end = runEnd(pos)
        if (!at(end, Kind.COLON)) {
            bare(end, terms)
            return
        }
        val nameStart = fieldNameStart(pos, end)
        bare(nameStart, terms)
        val name = tokens.words(nameStart, end)
        pos = end + 1
        when {
            name.equals("has", true) -> parseHas(terms)
            name.equals("sort by", true) -> parseSort()
            else -> resolver.field(name, AliasFlag.SEARCH)?.let { parseValues(it, terms) } ?: run {
                error("Unknown field $name", nameStart, end)
                terms += NoneTerm
                skipValues()
            }
        }
    }

    /** Values alone (the longest names first), and words to search for. */
    private fun bare(to: Int, terms: MutableList<Term>) {
        while (pos < to) {
            val found = tokens.longest(pos, to) { resolver.aloneValues(it) }
            if (found == null) {
                terms += TextTerm(tokens[pos++].text, false)
                hasText = true
            } else {
                addAlone(terms, found.second, false)
                pos = found.first
            }
        }
    }

    private fun addAlone(terms: MutableList<Term>, values: List<Pair<BaseField, BaseFieldValue<*>>>, negative: Boolean) {
        values.forEach { (field, value) ->
            alone += value
            used += UsedFieldValue(field, value, negative)
        }
        val perField = values.groupBy({ it.first }, { it.second }).map { (field, fieldValues) -> FieldTerm(field, fieldValues, negative) }
        when {
            perField.size > 1 -> terms += GroupTerm(perField, negative)
            negative -> terms += perField[0]
            else -> addPositive(terms, perField[0].field, perField[0].values)
        }
    }

    /** Values of one field in terms joined by `and` are alternatives: `Type: Epic Type: Story`, `#Epic #Story`. */
    private fun addPositive(terms: MutableList<Term>, field: BaseField, values: List<BaseFieldValue<*>>) {
        val i = terms.indexOfFirst { it is FieldTerm && !it.negative && it.field == field }
        if (i < 0) terms += FieldTerm(field, values, false) else terms[i] = FieldTerm(field, ((terms[i] as FieldTerm).values + values).distinct(), false)
    }

    /** `Field: v1, -v2, v3`. */
    private fun parseValues(ref: FieldRef, terms: MutableList<Term>) {
        nodes += ref.node
        if (ref.node !is ReadableFieldNode) error("${ref.field.presentation} can't be searched by", pos - 1)
        val positive = ArrayList<BaseFieldValue<*>>()
        val negative = ArrayList<BaseFieldValue<*>>()
        var unknown = false
        readList("A value of ${ref.field.presentation}", { "Unknown value $it of ${ref.field.presentation}" }, { resolver.values(ref.field, it) }) { minus, found ->
            if (found == null) unknown = unknown || !minus else {
                (if (minus) negative else positive) += found
                found.forEach { used += UsedFieldValue(ref.field, it, minus) }
            }
        }
        if (positive.isNotEmpty()) addPositive(terms, ref.field, positive) else if (unknown) terms += NoneTerm
        if (negative.isNotEmpty()) terms += FieldTerm(ref.field, negative, true)
    }

    private fun skipValues() {
        do {
            if (at(pos, Kind.MINUS)) pos++
            pos = maxOf(valueLimit(pos), pos)
        } while (at(pos, Kind.COMMA).also { if (it) pos++ })
    }

    /** `has: Field, -Field`. */
    private fun parseHas(terms: MutableList<Term>) = readList("A field", { "Unknown field $it" }, { resolver.field(it, AliasFlag.HAS) }) { minus, found ->
        if (found == null) terms += NoneTerm else {
            nodes += found.node
            hasFields += found.field
            terms += HasTerm(found.field, !minus)
        }
    }

    /** `sort by: Field asc, Field desc`. */
    private fun parseSort() = readList("A field", { "Unknown field $it" }, { resolver.field(it, AliasFlag.SORT) }, signed = false) { _, found ->
        if (found != null) {
            val direction = peek()?.takeIf { it.kind == Kind.WORD && (it.text.equals("asc", true) || it.text.equals("desc", true)) }
            if (direction != null) pos++
            sort += SortProperty(found.field, direction?.text?.equals("desc", true) != true)
        }
    }

    /**
     * `a, -b, c` (`-` only if [signed]): hands [item] each item's sign and what [find] finds by its longest words,
     * or null for an unknown item, told of by the error [unknown]; an item with no words is "[expected] expected".
     */
    private fun <T> readList(expected: String, unknown: (String) -> String, find: (String) -> T?, signed: Boolean = true, item: (Boolean, T?) -> Unit) {
        do {
            val minus = signed && at(pos, Kind.MINUS)
            if (minus) pos++
            val limit = valueLimit(pos)
            if (limit == pos) return error("$expected expected", pos)
            val found = tokens.longest(pos, limit, find)
            if (found == null) error(unknown(tokens[pos].text), pos++) else pos = found.first
            item(minus, found?.second)
        } while (at(pos, Kind.COMMA).also { if (it) pos++ })
    }
}

/** Reads [query] for a search in [projects] (all projects when empty) by the logged-in user. */
fun parseQuery(projects: List<XdProject>, query: String, context: Context): ParseResult =
    QueryParser(query, Resolver(context, projects, IContext.Activity.SEARCH, getXdLoggedInUser())).parse()

class ParseResult internal constructor(
    val projects: List<XdProject>, private val root: Term, val sortProperties: List<SortProperty>, errors: List<ParseError>,
    internal val used: List<UsedFieldValue>, internal val aloneValues: List<IFieldValue<*>>, internal val hasFields: List<IField>,
    internal val hasText: Boolean, private val nodes: List<BaseFieldNode>
) : IParseResult {
    override val syntaxErrors: List<ParseError> = errors

    override fun getParseErrors(context: Context, user: XdUser): List<ParseError> =
        syntaxErrors + nodes.filter { !it.isReadAccessibleInProjects(projects) }.map { ParseError("${it.field.presentation} can't be searched in these projects", 0, 0) }

    override fun getIssues(context: Context, user: XdUser): XdQuery<XdIssue> {
        var issues = permissions.excludeDraftsAndDeleted(root.issues(Eval(context, user)))
        if (projects.isNotEmpty()) issues = issues.query(Predicate { it.toXd<XdIssue>().project in projects })
        issues = permissions.apply(user.entity, issues.entityIterable).asQuery(XdIssue)
        return if (sortProperties.isEmpty()) issues else parseResultUtil.sort(issues, sortProperties, context)
    }

    override fun matchesIssue(issue: XdIssue, context: Context, user: XdUser): Boolean =
        !issue.deleted && (projects.isEmpty() || issue.project in projects) &&
            issueSecurityService.isAccessibleNonDraft(issue, Operation.READ, user, issue.project) && root.matches(issue, Eval(context, user))
}

/** What an issue is sorted by: the first value of the property's field (a bundle value by its order, an entity by name). */
internal fun sortKey(property: SortProperty, issue: XdIssue, me: XdUser): Comparable<*>? {
    val value = (property.field as? BaseField)?.getValues(issue, me, null)?.firstOrNull() ?: return null
    return when (val v = (value as? BaseFieldValue<*>)?.fieldValue) {
        is XdField -> v.ordinal
        is XdEntity -> value.name?.lowercase()
        is Comparable<*> -> v
        else -> value.name?.lowercase()
    }
}
