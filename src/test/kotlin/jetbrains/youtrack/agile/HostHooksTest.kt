/*
 * Checks the hooks the agile code plugs into the host: cloning, backlog queries, issue copies,
 * sprint activities, data migrations, usage reports, workflows, the agile cache, sync field
 * values, field replacement and conversion, user merging, locale translation, and the shortcuts,
 * flags and queries the host collects. Some tests go through the HTTP API. Others run inside
 * transactional and call the host's beans of a hook type directly, found by HostFixture.beans once
 * the host has started.
 */
package jetbrains.youtrack.agile

import jetbrains.charisma.customfields.common.CustomFieldMultiProjectReplaceHandler
import jetbrains.charisma.customfields.complex.common.ConverterCheckers.AssertChecker
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import jetbrains.charisma.customfields.simple.common.stringFieldType
import jetbrains.charisma.maintenance.featureFlags.base.GlobalAbstractFeatureFlag
import jetbrains.charisma.persistent.Project
import jetbrains.charisma.persistent.ProjectUsagesAnalyzer
import jetbrains.mps.webr.htmlComponent.runtime.LocalizedKeyStroke
import jetbrains.mps.webr.runtime.templateComponent.LogicException
import jetbrains.mps.webr.runtime.util.UserOS
import jetbrains.youtrack.agile.HostFixture.beans
import jetbrains.youtrack.agile.HostFixture.call
import jetbrains.youtrack.agile.HostFixture.get
import jetbrains.youtrack.agile.HostFixture.newBoard
import jetbrains.youtrack.agile.HostFixture.post
import jetbrains.youtrack.agile.HostFixture.projectId
import jetbrains.youtrack.agile.persistence.AgileCache
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.refactorings.RefactoringFixDuplicatedAgileColumns
import jetbrains.youtrack.agile.settings.ProjectAgileUsage
import jetbrains.youtrack.api.l10n.ITranslator
import jetbrains.youtrack.api.l10n.PredefinedQueriesProvider
import jetbrains.youtrack.api.user.UserMergeHandler
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.host.HostIssues
import jetbrains.youtrack.host.HostWorkflow
import jetbrains.youtrack.host.asUser
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.scripts.wrappers.MutableIterableWrapper
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.first
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.util.Locale

class HostHooksTest {
    /**
     * Finds a board by name, which must run inside a transaction; each test's board names are its
     * own, so first is the board the test made.
     */
    private fun xdAgile(name: String) = XdAgile.query(XdAgile::name eq name).first()
    private val demo get() = XdProject.findByShortName("DEMO")!!
    /**
     * A getter, so the bundle of DEMO's Fix versions field is looked up again on each read, inside
     * the caller's transaction.
     */
    private val fixVersions get() = XdCustomFieldPrototype.findPrototype("Fix versions")!!.getProjectCustomField(demo)!!.bundle as XdFieldBundle<*>

    @Test
    fun `a board is cloned with its settings`() {
        val board = newBoard("Cloned board")["id"].asText()
        // The clone's name gets (copy) added, and it keeps the scrum board's four columns.
        val clone = post("agiles/$board/clone?fields=name,columnSettings(columns(presentation))", null).json
        assertEquals("Cloned board (copy)", clone["name"].asText())
        assertEquals(4, clone["columnSettings"]["columns"].size())
    }

    @Test
    fun `a clone of a version board gets the field's sprints and a backlog search of its own`() {
        val board = newBoard("Version source", "version")["id"].asText()
        // A clone of a version board gets a sprint for each version plus Unscheduled, and its
        // backlog query leaves out the clone's own cards, not the source's.
        val clone = post("agiles/$board/clone?fields=sprints(name),backlog(query)", null).json
        assertEquals(setOf("Unscheduled", "1.0", "2.0"), clone["sprints"].map { it["name"].asText() }.toSet())
        assertTrue(clone["backlog"]["query"].asText().endsWith("has: -{Board Version source (copy)}"))
    }

    @Test
    fun `adding a project to a scrum board brings it into the backlog query`() {
        val board = newBoard("Growing board")["id"].asText()
        // Posting projects gives the full new list, and the backlog query must then start with
        // both projects.
        post("agiles/$board", mapOf("projects" to listOf(mapOf("id" to projectId("DEMO")), mapOf("id" to projectId("WEB")))))
        assertTrue(get("agiles/$board?fields=backlog(query)").json["backlog"]["query"].asText().startsWith("project: {DEMO}, {WEB} "))
    }

    @Test
    fun `a copied issue has the original's values and joins its sprints, and only a user who may create issues copies`() {
        val board = newBoard("Copy board")
        val sprint = board["sprints"][0]["id"].asText()
        post("agiles/${board["id"].asText()}/sprints/$sprint/issues", mapOf("id" to get("issues/DEMO-3?fields=id").json["id"].asText()))
        // The copy must have the original's field values and be in a sprint of the same board,
        // while the guest, who may not create issues, gets 403.
        val copy = post("issues/DEMO-3/copy?fields=idReadable", mapOf<String, Any>()).json["idReadable"].asText()
        assertTrue(get("issues/$copy/sprints?fields=agile(name)").json.any { it["agile"]["name"].asText() == "Copy board" })
        assertEquals(get("issues/DEMO-3?fields=fields").json["fields"], get("issues/$copy?fields=fields").json["fields"])
        assertEquals(403, post("issues/DEMO-3/copy", mapOf<String, Any>(), user = null).status)
    }

    @Test
    fun `a move between sprints is listed with ids, and not to a user who may not read the board`() {
        val board = newBoard("Moving board")
        // A second sprint is made, and DEMO-1 is added to both sprints and then removed from the
        // first.
        val (first, second) = listOf(board["sprints"][0]["id"].asText(), post("agiles/${board["id"].asText()}/sprints?fields=id", mapOf("name" to "Sprint 2")).json["id"].asText())
        val issue = get("issues/DEMO-1?fields=id").json["id"].asText()
        post("agiles/${board["id"].asText()}/sprints/$first/issues", mapOf("id" to issue))
        post("agiles/${board["id"].asText()}/sprints/$second/issues", mapOf("id" to issue))
        call("DELETE", "agiles/${board["id"].asText()}/sprints/$first/issues/$issue")
        // Reads DEMO-1's SPRINT activities as the given user and collects the sprint ids from the
        // added or removed side.
        fun sprints(user: String, side: String) =
            get("issues/DEMO-1/activities?categories=SPRINT&fields=id,$side(id)", user).json.flatMap { it[side] }.map { it["id"].asText() }
        assertTrue(sprints("alice", "added").containsAll(listOf(first, second)) && sprints("alice", "removed").contains(first))
        // bob may not read the board, so neither of its sprints may show among his added sprints.
        assertTrue(sprints("bob", "added").none { it == first || it == second })
    }

    @Test
    fun `each data migration has run at start, and one keeps a single column of a value`() {
        val board = newBoard("Migrated board")["id"].asText()
        transactional {
            // Ten of the host's refactoring beans must already be applied at start.
            assertEquals(10, beans(XdRefactoring::class.java).count { it.isApplied })
            val columns = xdAgile("Migrated board").columnSettings.toList()
            // A clone of the first column's value is put into the second column, so one value sits
            // in two columns before that migration is run again by hand.
            columns[1].fieldValues.add(columns[0].fieldValues.first().clone())
            beans(XdRefactoring::class.java).first { it is RefactoringFixDuplicatedAgileColumns }.apply()
        }
        val columns = get("agiles/$board?fields=columnSettings(columns(fieldValues(name)))").json["columnSettings"]["columns"]
        // The flattened values must be the four states once each, showing that the duplicate was
        // taken out of the second column.
        assertEquals(listOf("Open", "In Progress", "Fixed", "Verified"), columns.flatMap { column -> column["fieldValues"].map { it["name"].asText() } })
    }

    @Test
    fun `a project's usage report lists its boards`() {
        newBoard("Used board")
        val usages = transactional {
            // The usage analyzer takes the wrapped Project type, so DEMO's entity is wrapped
            // through XodusDatabase first.
            val project = XodusDatabase.wrap(Project::class.java, demo.entity) as Project
            beans(ProjectUsagesAnalyzer::class.java).flatMap { it.getUsages(project) }.map { (it as ProjectAgileUsage).agile!!.name }
        }
        assertTrue("Used board" in usages)
    }

    @Test
    fun `a workflow reads a sprint's name, and an issue left in two sprints of a board has its boards unchanged`() {
        val board = newBoard("Workflow board")
        // HostWorkflow.get reads an entity's property by name, here the first sprint's name.
        assertEquals("First sprint", transactional { HostWorkflow.get(xdAgile("Workflow board").sprints.first().entity, "name") })
        val id = board["id"].asText()
        // With cards allowed on several sprints, the new issue can be added to both sprints below.
        post("agiles/$id/sprintsSettings", mapOf("cardOnSeveralSprints" to true))
        val second = post("agiles/$id/sprints?fields=id", mapOf("name" to "Second sprint")).json["id"].asText()
        val issue = post("issues?fields=id,idReadable", mapOf("project" to "DEMO", "summary" to "Two sprints")).json
        listOf(board["sprints"][0]["id"].asText(), second).forEach { post("agiles/$id/sprints/$it/issues", mapOf("id" to issue["id"].asText())) }
        transactional { asUser(XdUser.findByLogin("alice")!!) {
            // Read as alice, boards must hold the board once and report no change, though the
            // issue is in two of its sprints.
            val boards = HostWorkflow.get(HostIssues.find(issue["idReadable"].asText())!!.entity, "boards") as MutableIterableWrapper
            assertTrue(xdAgile("Workflow board").entity in boards)
            assertFalse(boards.isChanged)
        } }
    }

    @Test
    fun `the agile cache is built at start`() {
        newBoard("Cached board", "version")
        // A new cache is started by hand after the version board exists, and Fix versions must be
        // DEMO's only sync prototype.
        val cache = AgileCache().apply { start() }
        transactional { assertEquals(listOf("Fix versions"), cache.getSyncPrototypes(demo).values.map { it.prototype.name }) }
    }

    @Test
    fun `a renamed or added value of a board's sync field renames or adds its sprint`() {
        val board = newBoard("Synced versions board", "version")["id"].asText()
        // Adding a value to the sync field's bundle makes a sprint for it, and renaming that value
        // renames the sprint instead of adding one.
        transactional { fixVersions.createElement("3.0") }
        assertTrue(get("agiles/$board/sprints?fields=name").json.any { it["name"].asText() == "3.0" })
        transactional { fixVersions.findElement("3.0")!!.name = "3.1" }
        val sprints = get("agiles/$board/sprints?fields=name").json.map { it["name"].asText() }
        assertTrue("3.1" in sprints && "3.0" !in sprints)
    }

    @Test
    fun `a replaced field moves a board's columns to the new field, and a conversion that breaks a board is refused`() {
        // A project from the scrum template gets a board whose column field is State.
        post("projects", mapOf("name" to "Replacing Project", "shortName" to "RP", "template" to "scrum"), user = "root")
        fun columnField() = get("agiles?fields=name,columnSettings(field(name))", user = "root").json
            .first { it["name"].asText().startsWith("Replacing Project") }["columnSettings"]["field"]["name"].asText()
        assertEquals("State", columnField())
        transactional {
            val (state, priority) = listOf("State", "Priority").map { XdCustomFieldPrototype.findPrototype(it)!! }
            // Each replace handler moves RP from State to Priority, after which the board's column
            // field must be Priority.
            beans(CustomFieldMultiProjectReplaceHandler::class.java).forEach { it.handleReplace(state, priority, listOf(XdProject.findByShortName("RP")!!)) }
        }
        assertEquals("Priority", columnField())
        // Turning State into a string field would break a board's columns, so a checker refuses it
        // with LogicException.
        assertThrows<LogicException> {
            transactional { beans(AssertChecker::class.java).forEach { it.assertCanConvert(XdCustomFieldPrototype.findPrototype("State")!!, stringFieldType) } }
        }
    }

    @Test
    fun `a merged user's board goes to the user they were merged into`() {
        // carol is made with the right to create issues, and the board below is made as her.
        transactional { XdUser.new { login = "carol"; permissions = "READ_ISSUE,UPDATE_ISSUE,CREATE_ISSUE" } }
        val board = newBoard("Carol's board", user = "carol")["id"].asText()
        // Every merge handler is told that carol was merged into alice, and the board's owner must
        // then be alice.
        transactional { beans(UserMergeHandler::class.java).forEach { it.userMerged(XdUser.findByLogin("carol")!!, XdUser.findByLogin("alice")!!) } }
        assertEquals("alice", get("agiles/$board?fields=owner(login)", user = "root").json["owner"]["login"].asText())
    }

    @Test
    fun `a locale change translates a board's query, and changing back restores it`() {
        val board = newBoard("Translated board")["id"].asText()
        // The sprints query #Unresolved is stored so that there is a word to translate.
        post("agiles/$board/sprintsSettings", mapOf("isExplicit" to false, "explicitQuery" to "#Unresolved"))
        // The translators run in order of their ordinal, each turning stored text from one locale
        // into the other.
        fun translate(from: Locale, to: Locale) = transactional { beans(ITranslator::class.java).sortedBy { it.getOrdinal() }.forEach { it.toLocale(from, to) } }
        fun query() = get("agiles/$board/sprintsSettings?fields=explicitQuery").json["explicitQuery"].asText()
        translate(Locale.ENGLISH, Locale.GERMAN)
        assertEquals("#Ungelöst", query())
        translate(Locale.GERMAN, Locale.ENGLISH)
        assertEquals("#Unresolved", query())
    }

    @Test
    fun `the host collects the board shortcuts, the card fields flag and the board query`() {
        val newSwimlane = beans(LocalizedKeyStroke::class.java).single { it.name == "NewSwimlane" }
        // The NewSwimlane shortcut's keys differ by OS: the macOS keys come first, then the keys
        // for no OS.
        assertEquals(listOf("CMD+ALT+SHIFT+N", "CTRL+ALT+SHIFT+INSERT"), listOf(UserOS.MACINTOSH, null).map { newSwimlane.keysFor(it) })
        assertTrue(beans(GlobalAbstractFeatureFlag::class.java).single { it.id == "jetbrains.youtrack.feature.customizableCardFields" }.isEnabled)
        // Together the host's query providers give exactly one predefined query, add Board.
        assertEquals(listOf(mapOf("add Board " to "add Board")), beans(PredefinedQueriesProvider::class.java).map { it.getPredefinedQueries() })
    }
}
