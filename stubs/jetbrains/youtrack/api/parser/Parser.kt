// Stand-in for the host: the query language's field values, aliases, parse results and prefix trees.
package jetbrains.youtrack.api.parser

import jetbrains.youtrack.context.Context
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.parser.api.PrefixCollection
import jetbrains.youtrack.parser.api.PrefixIterableKey
import kotlinx.dnq.query.XdQuery

interface IFieldValue<T> {
    val name: String?
}

/** A parsed query: the issues it selects, whether an issue matches, and what went wrong. */
interface IParseResult {
    /** Errors found when reading the query (unknown field, unknown value, unbalanced braces). */
    val syntaxErrors: Iterable<*>?

    /** The syntax errors and the fields that [user] may not read in the query's projects. */
    fun getParseErrors(context: Context, user: XdUser): Iterable<*>

    /** Matching issues that [user] may read, drafts and deleted issues left out, sorted as the query says. */
    fun getIssues(context: Context, user: XdUser): XdQuery<XdIssue>

    fun matchesIssue(issue: XdIssue, context: Context, user: XdUser): Boolean
}

/** How a field is named; [mask] tells where the name may be used (see [AliasFlag]). */
class FieldAlias(val priority: Int, val name: String, val mask: Int) {
    fun allows(flag: AliasFlag) = mask and flag.bit != 0

    companion object {
        val ALL: Int = AliasFlag.values().fold(0) { mask, flag -> mask or flag.bit }
    }
}

/** SEARCH: `Name: value` in a search; COMMAND: in a command; HAS: in `has:`; SORT: in `sort by:`. */
enum class AliasFlag {
    PRESENTATION, COMMAND, HAS, SORT, SEARCH;

    val bit: Int get() = 1 shl ordinal

    companion object {
        @JvmStatic
        fun toMask(vararg flags: AliasFlag): Int = flags.fold(0) { mask, flag -> mask or flag.bit }
    }
}

/** Where a tree's values come in: MINOR trees are searched after NORMAL ones. */
enum class TreeKeyLocation { MINOR, NORMAL }

interface IPrefixTrees {
    /**
     * Registers the values of [key]; [aloneLocation] ranks the tree when a value is typed alone,
     * [fieldLocation] when it follows a field name; [comparator] orders the values found by one name.
     */
    fun putTree(key: PrefixIterableKey<*>, collection: PrefixCollection, aloneLocation: TreeKeyLocation,
                fieldLocation: TreeKeyLocation, comparator: Comparator<Any?>)
}

/** Adds trees at start, in the order of [getOrdinal]. */
interface IPrefixTreeCreator {
    fun getOrdinal(): Int
    fun addPrefixTreeTo(trees: IPrefixTrees)
}

/** Fills trees at start, after every creator ran, in the order of [getOrdinal]. */
interface IPrefixTreeInstaller {
    fun install()
    fun getOrdinal(): Int
}

object LiteralUtils {
    val and: String = "and"

    val String.inParentheses: String get() = "($this)"
}

class SortProperty(val field: IField, val ascending: Boolean)

/** A completion offered while typing. */
class Suggestion(val option: String, val description: String?, val completionStart: Int, val completionEnd: Int)

/** Where the caret is when suggestions are asked for. */
class LocalContext

/** How dates are grouped when an issue's date values are listed. */
enum class DateGrouping
