// Stand-in for the host: the predefined fields of every issue (project, reporter, links, saved searches, dates...).
package jetbrains.charisma.keyword

import jetbrains.charisma.customfields.plugin.ValueRenderer
import jetbrains.charisma.customfields.simple.date.DateRangeValue
import jetbrains.charisma.parser.filter.EntityFieldValue
import jetbrains.charisma.persistent.parser
import jetbrains.charisma.persistent.project.ProjectFieldValue
import jetbrains.youtrack.api.context.IContext
import jetbrains.youtrack.api.parser.DateGrouping
import jetbrains.youtrack.api.parser.FieldAlias
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.context.Context
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.parser.api.IdentityPrefixCollectionKey
import jetbrains.youtrack.persistent.XdSavedQuery
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.toList

/** A predefined field whose values are entities found by name; [issueValues] are an issue's values. */
open class PredefinedField<T : XdEntity>(
    private val name: String, private val lookup: (String) -> Sequence<T>, private val valueName: (T) -> String, private val issueValues: (XdIssue) -> Sequence<T>
) : BaseField() {
    override fun getPresentation() = name
    override fun getAliases() = listOf(FieldAlias(0, name, FieldAlias.ALL))

    open fun valueOf(entity: T): PredefinedFieldValue<T> = PredefinedFieldValue(this, entity, valueName(entity))

    override fun parseValues(name: String): List<IFieldValue<*>> = lookup(name).map { valueOf(it) }.toList()

    override fun acceptsFieldValue(context: IContext, activity: IContext.Activity, projects: Iterable<XdProject>, value: IFieldValue<*>) =
        value is PredefinedFieldValue<*> && value.field == this

    override fun getValues(issue: XdIssue, me: XdUser, group: DateGrouping?): Iterable<IFieldValue<*>> = issueValues(issue).map { valueOf(it) }.toList()

    override fun matchesIssue(issue: XdIssue, value: IFieldValue<*>?, context: IContext, me: XdUser): Boolean? =
        (value as? PredefinedFieldValue<*>)?.let { v -> issueValues(issue).any { it == v.fieldValue } }
}

open class PredefinedFieldValue<T : XdEntity>(val field: PredefinedField<T>, entity: T, name: String) : EntityFieldValue<T>(entity, name, field.presentation, 0) {
    override fun getAloneField(): IField = field
    override fun equals(other: Any?) = other is PredefinedFieldValue<*> && other.field == field && other.fieldValue == fieldValue
    override fun hashCode() = fieldValue.hashCode()
}

class ProjectValue(field: PredefinedField<XdProject>, project: XdProject) : PredefinedFieldValue<XdProject>(field, project, project.shortName), ProjectFieldValue

/** Projects by short name or name. */
object ProjectField : PredefinedField<XdProject>("project",
    { n -> XdProject.all().asSequence().filter { nameMatches(it.shortName, n) || nameMatches(it.name, n) } }, { it.shortName }, { sequenceOf(it.project) }) {
    override fun valueOf(entity: XdProject) = ProjectValue(this, entity)

    /** A project renders as its short name. */
    override fun getValueRenderer() = ValueRenderer { value, _ -> (value as? XdProject)?.shortName.orEmpty() }
}

/** Typed alone, a project's name stands for the project. */
object ProjectsKey : IdentityPrefixCollectionKey<ProjectValue>

internal fun projectValues(name: String): Sequence<Any> = ProjectField.parseValues(name).asSequence()

private fun users(name: String) = XdUser.all().asSequence().filter { nameMatches(it.login, name) }

/** An issue's saved search: the issues its query finds (in its projects). */
object SavedQueryField : PredefinedField<XdSavedQuery>("saved search",
    { n -> XdSavedQuery.all().asSequence().filter { nameMatches(it.name, n) } }, { it.name }, { emptySequence() }) {
    override fun matchesIssue(issue: XdIssue, value: IFieldValue<*>?, context: IContext, me: XdUser): Boolean? {
        val saved = (value as? PredefinedFieldValue<*>)?.fieldValue as? XdSavedQuery ?: return false
        if (context.isEncloseByIssueFolder(saved)) return false
        context.pushEnclosingIssueFolder(saved)
        try {
            val ctx = context as? Context ?: Context()
            return parser.parse(saved.queryProjects.toList(), saved.query.orEmpty(), ctx).matchesIssue(issue, ctx, me)
        } finally {
            context.popEnclosingIssueFolder(saved)
        }
    }
}

/** A moment of the issue's life, searched by day (`2024-05-31`). */
class InstantField(private val name: String, private val instant: (XdIssue) -> Long?) : BaseField() {
    override fun getPresentation() = name
    override fun getAliases() = listOf(FieldAlias(0, name, FieldAlias.ALL))
    /**
     * Only a single day written as yyyy-MM-dd parses in this stub, while YouTrack searches on
     * these fields also take ranges joined by `..` and keywords such as Today.
     */
    override fun parseValues(name: String): List<IFieldValue<*>> = listOfNotNull(DateRangeValue.parse(name))
    override fun acceptsFieldValue(context: IContext, activity: IContext.Activity, projects: Iterable<XdProject>, value: IFieldValue<*>) =
        activity == IContext.Activity.SEARCH && value is DateRangeValue

    override fun getValues(issue: XdIssue, me: XdUser, group: DateGrouping?): Iterable<IFieldValue<*>> = listOfNotNull(instant(issue)?.let { DateRangeValue.at(it) })

    override fun matchesIssue(issue: XdIssue, value: IFieldValue<*>?, context: IContext, me: XdUser): Boolean? =
        (value as? DateRangeValue)?.let { v -> instant(issue)?.let { it in v } ?: false }
}

object PredefinedFieldService {
    val project = ProjectField
    /** The stand-in keeps no comments, so this matches no issue. */
    val commentedBy = PredefinedField<XdUser>("commented by", ::users, { it.login }, { emptySequence() })
    val created = InstantField("created") { it.created }
    val resolvedDate = InstantField("resolved date") { it.resolved }

    /**
     * The stub knows only these five fields, while YouTrack's query language also has predefined
     * fields such as reporter, updated, tag and links.
     */
    val fields: List<BaseField> = listOf(project, commentedBy, SavedQueryField, created, resolvedDate)

    /** The field with this name or unique id, ignoring case. */
    fun findPredefinedField(name: String): IField? = fields.firstOrNull { f -> f.uniqueId.equals(name, true) || f.getAliases().any { it.name.equals(name, true) } }

    /** Fields of moments in time. */
    val instantFields: Collection<IField>
        @JvmName("instantFieldsValue") get() = listOf(created, resolvedDate)

    fun getInstantFields(): Collection<IField> = instantFields
}

val predefinedFieldService = PredefinedFieldService
val predefinedFieldProject: BaseField get() = ProjectField
val predefinedFieldCommentedBy: BaseField get() = PredefinedFieldService.commentedBy
val predefinedFieldSavedQuery: BaseField get() = SavedQueryField
