// Stand-in for the host: loads users, groups, custom fields, projects and issues from a JSON seed.
package jetbrains.youtrack.host

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.complex.user.XdUserProjectCustomField
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.fields.XdEnumFieldsBundle
import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import jetbrains.charisma.customfields.persistence.fields.XdLocalizableField
import jetbrains.charisma.customfields.persistence.fields.XdOwnedFieldBundle
import jetbrains.charisma.customfields.persistence.fields.XdBuildBundle
import jetbrains.charisma.customfields.persistence.fields.XdProjectVersion
import jetbrains.charisma.customfields.persistence.fields.XdState
import jetbrains.charisma.customfields.persistence.fields.XdStatesBundle
import jetbrains.charisma.customfields.persistence.fields.XdUsersBundle
import jetbrains.charisma.customfields.persistence.fields.XdVersionBundle
import jetbrains.charisma.customfields.plugin.BundleFieldType
import jetbrains.charisma.customfields.plugin.UserFieldTypeImpl
import jetbrains.charisma.customfields.plugin.XdCustomFieldType
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.persistent.XdSuperUser
import jetbrains.youtrack.persistent.leader
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import java.io.File

/**
 * Loads the seed's sections in a fixed order: groups, users, fields, projects, then issues. Each
 * later section looks up entities created by an earlier one: group names for users, logins for
 * user bundles, bundles by field name for project fields, and project short names for issues. A
 * referenced name that does not exist fails with a NullPointerException from `!!`. A parent is
 * looked up first among issues loaded from this seed, then by its readable id. `load` returns a
 * one-line summary of the counts.
 */
class Seed(private val root: JsonNode) {
    val users = ArrayList<XdUser>()

    private fun JsonNode.list(name: String): List<JsonNode> = get(name)?.toList().orEmpty()
    private fun JsonNode.text(name: String): String? = get(name)?.takeUnless { it.isNull }?.asText()

    /** Creates everything the seed lists; call it inside a transaction. */
    fun load(): String {
        root.list("groups").forEach { g -> XdUserGroup.new { name = g.text("name")!! } }
        root.list("users").forEach { u ->
            val type = if (u.get("superUser")?.asBoolean() == true) XdSuperUser else XdUser
            users += type.new {
                login = u.text("login")!!
                fullName = u.text("fullName")
                permissions = u.list("permissions").joinToString(",") { it.asText() }
                u.list("groups").forEach { g -> groups.add(XdUserGroup.query(XdUserGroup::name eq g.asText()).firstOrNull()!!) }
            }
        }
        val bundles = HashMap<String, Any>()
        root.list("fields").forEach { f ->
            val type = XdCustomFieldType.byName(f.text("type")!!)
            val prototype = type.findOrCreatePrototype(f.text("name")!!)
            f.text("emptyText")?.let { prototype.defaults.nullValueText = it }
            f.get("canBeEmpty")?.let { prototype.defaults.canBeEmpty = it.asBoolean() }
            when (type) {
                is BundleFieldType -> bundles[prototype.name] = newBundle(type, prototype.name).apply {
                    f.list("values").forEach { v -> addValue(this, v) }
                }
                is UserFieldTypeImpl -> bundles[prototype.name] = XdUsersBundle.new { name = prototype.name }.apply {
                    f.list("values").forEach { v -> individuals.add(XdUser.findByLogin(v.asText())!!) }
                    f.list("groups").forEach { g -> groups.add(XdUserGroup.query(XdUserGroup::name eq g.asText()).firstOrNull()!!) }
                }
            }
        }
        root.list("projects").forEach { p ->
            val project = XdProject.new {
                name = p.text("name")!!
                shortName = p.text("shortName")!!
                leader = XdUser.findByLogin(p.text("leader") ?: "root") ?: XdUser.root()
            }
            p.list("fields").forEach { f ->
                val prototype = XdCustomFieldPrototype.findPrototype(f.asText())!!
                when (val field = prototype.findOrCreateProjectCustomField(project)) {
                    is XdBundleProjectCustomField -> field.bundle = bundles[prototype.name] as XdFieldBundle<*>
                    is XdUserProjectCustomField -> field.bundle = bundles[prototype.name] as XdUsersBundle
                }
            }
        }
        val issues = HashMap<String, XdIssue>()
        root.list("issues").forEach { i ->
            val project = XdProject.findByShortName(i.text("project")!!)!!
            val issue = HostIssues.create(project, i.text("summary").orEmpty(), XdUser.findByLogin(i.text("reporter") ?: "root") ?: XdUser.root())
            i.get("fields")?.fields()?.forEach { (name, value) -> HostIssues.setField(issue, name, value.toList().ifEmpty { listOf(value) }.map { it.asText() }) }
            i.text("parent")?.let { issue.parent = issues[it] ?: HostIssues.find(it) }
            issues[issue.idReadable] = issue
        }
        return "${users.size} users, ${XdUserGroup.all().asSequence().count()} groups, ${root.list("fields").size} custom fields, " +
            "${root.list("projects").size} projects, ${issues.size} issues"
    }

    private fun newBundle(type: XdCustomFieldType<*>, name: String): XdFieldBundle<*> = when {
        type.typeName.startsWith("state") -> XdStatesBundle.new { this.name = name }
        type.typeName.startsWith("version") -> XdVersionBundle.new { this.name = name }
        type.typeName.startsWith("ownedField") -> XdOwnedFieldBundle.new { this.name = name }
        type.typeName.startsWith("build") -> XdBuildBundle.new { this.name = name }
        else -> XdEnumFieldsBundle.new { this.name = name }
    }

    private fun addValue(bundle: XdFieldBundle<*>, value: JsonNode) {
        val element = bundle.createElement(if (value.isTextual) value.asText() else value.text("name")!!)
        if (value.isObject) {
            (element as? XdState)?.isResolved = value.get("resolved")?.asBoolean() ?: false
            (element as? XdLocalizableField)?.colorIndex = value.get("color")?.asInt() ?: 0
            (element as? XdProjectVersion)?.let { v ->
                v.released = value.get("released")?.asBoolean() ?: false
                v.releaseDate = value.get("releaseDate")?.asLong()
            }
            element.archived = value.get("archived")?.asBoolean() ?: false
        }
    }

    companion object {
        fun read(file: File) = Seed(ObjectMapper().readTree(file))
        fun read(text: String) = Seed(ObjectMapper().readTree(text))
    }
}
