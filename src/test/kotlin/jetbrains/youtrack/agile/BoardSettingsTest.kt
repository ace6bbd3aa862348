/*
 * Checks a board's settings through the HTTP API: renaming, card fields, colour coding, swimlanes,
 * sprints settings, the board view with its columns and cells, and boards made by project
 * templates. Each test makes its boards with HostFixture.newBoard on DEMO, a scrum board unless
 * another template is named, and reads results back through GET with a fields list. Some tests
 * call UserActionJobContainer.awaitJobs before reading, since part of the work runs as jobs after
 * the call returns.
 */
package jetbrains.youtrack.agile

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.persistence.customfields.UserActionJobContainer
import jetbrains.youtrack.agile.HostFixture.call
import jetbrains.youtrack.agile.HostFixture.get
import jetbrains.youtrack.agile.HostFixture.newBoard
import jetbrains.youtrack.agile.HostFixture.post
import jetbrains.youtrack.agile.HostFixture.projectId
import jetbrains.youtrack.core.legacy.transactional
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BoardSettingsTest {
    @Test
    fun `a board is renamed, a name with a slash is refused, and a user who may not update it is refused`() {
        val board = newBoard("Settings board")["id"].asText()
        post("agiles/$board", mapOf("name" to "Renamed board"))
        assertEquals("Renamed board", get("agiles/$board?fields=name").json["name"].asText())
        // A slash in the name is refused with 400, and reading the name again shows that the
        // failed call left the stored name as it was.
        assertEquals(400, post("agiles/$board", mapOf("name" to "A/B")).status)
        assertEquals("Renamed board", get("agiles/$board?fields=name").json["name"].asText())
        // bob gets either 403 or 404, so a plain refusal and a board hidden from him both pass.
        assertTrue(post("agiles/$board", mapOf("name" to "Bob's board"), user = "bob").status in listOf(403, 404))
    }

    @Test
    fun `card fields are added and removed, and a coding by project takes a colour per project`() {
        val board = newBoard("Card board")["id"].asText()
        // The board's own estimation field is the field put on its cards below.
        val field = get("agiles/$board?fields=estimationField(id)").json["estimationField"]["id"].asText()
        val cards = "agiles/$board?fields=cardSettings(fields(field(id)))"
        // Posting cardSettings with a list of fields sets the card fields, and the answer holds
        // them as the fields parameter of cards asks.
        val added = post(cards, mapOf("cardSettings" to mapOf("fields" to listOf(mapOf("field" to mapOf("id" to field))))))
        assertEquals(field, added.json["cardSettings"]["fields"][0]["field"]["id"].asText())
        // An empty list takes every card field away.
        assertEquals(0, post(cards, mapOf("cardSettings" to mapOf("fields" to emptyList<Any>()))).json["cardSettings"]["fields"].size())
        // The colour coding is chosen by its $type, and ProjectBasedColorCoding keeps a colour for
        // each project under colorCoding/projectColors.
        assertEquals(200, post("agiles/$board", mapOf("colorCoding" to mapOf("\$type" to "ProjectBasedColorCoding"))).status)
        val demo = HostFixture.projectId("DEMO")
        val colors = "agiles/$board/colorCoding/projectColors"
        // Colours are given by id: POST adds a colour for DEMO, and PUT on DEMO's own path
        // replaces it with 12.
        post(colors, mapOf("project" to mapOf("id" to demo), "color" to mapOf("id" to "4")))
        assertEquals("4", get("$colors?fields=color(id)").json[0]["color"]["id"].asText())
        val put = call("PUT", "$colors/$demo?fields=project(id),color(id)", body = mapOf("project" to mapOf("id" to demo), "color" to mapOf("id" to "12")))
        assertEquals(listOf(demo, "12"), listOf(put.json["project"]["id"].asText(), put.json["color"]["id"].asText()))
        // A null colorCoding takes the coding away, and the call must still answer 200.
        assertEquals(200, post("agiles/$board", mapOf("colorCoding" to null)).status)
    }

    @Test
    fun `answers show the swimlane field and the sprints settings as stored`() {
        val board = newBoard("Stored board")["id"].asText()
        // The swimlane field comes from the scrum template and must be Type.
        val type = get("agiles/$board?fields=swimlaneSettings(field(id,presentation))").json["swimlaneSettings"]["field"]
        assertEquals("Type", type["presentation"].asText())
        // The sprints follow the Type field here instead of being explicit, and the next call is
        // answered with that setting in place.
        post("agiles/$board/sprintsSettings", mapOf("isExplicit" to false, "sprintSyncField" to mapOf("id" to type["id"].asText())))
        // The answer shows the value as stored, so cardOnSeveralSprints comes back false although
        // true was sent.
        assertFalse(post("agiles/$board/sprintsSettings?fields=cardOnSeveralSprints", mapOf("cardOnSeveralSprints" to true)).json["cardOnSeveralSprints"].asBoolean())
    }

    @Test
    fun `the board view has its columns with the sprint's cards`() {
        val board = newBoard("View board", "kanban")
        val sprint = board["sprints"][0]["id"].asText()
        // DEMO-2 is added to the sprint, and its card must then appear in one of the In Progress
        // column's cells.
        post("agiles/${board["id"].asText()}/sprints/$sprint/issues", mapOf("id" to get("issues/DEMO-2?fields=id").json["id"].asText()))
        val view = get("agiles/${board["id"].asText()}/sprints/$sprint/board?fields=columns(presentation,cells(issues(idReadable)))").json
        val column = view["columns"].first { it["presentation"].asText() == "In Progress" }
        assertTrue(column["cells"].any { cell -> cell["issues"].any { it["idReadable"].asText() == "DEMO-2" } })
    }

    @Test
    fun `the board view's filter reaches the cells whatever fields are read`() {
        val board = newBoard("Filtered board", "kanban")
        val sprint = "agiles/${board["id"].asText()}/sprints/${board["sprints"][0]["id"].asText()}"
        listOf("DEMO-2", "DEMO-3").forEach { post("$sprint/issues", mapOf("id" to get("issues/$it?fields=id").json["id"].asText())) }
        // Both issues are in the sprint, so only DEMO-3 may pass Type: Bug. Flattening every
        // column and cell checks that no other card gets through when the view reads nothing but
        // the cells.
        val view = get("$sprint/board?issuesQuery=Type:%20Bug&fields=columns(cells(issues(idReadable)))").json
        assertEquals(listOf("DEMO-3"), view["columns"].flatMap { it["cells"].flatMap { cell -> cell["issues"].map { issue -> issue["idReadable"].asText() } } })
    }

    @Test
    fun `a swimlane is collapsed for its user, and a cell takes an issue into the sprint and gives it back`() {
        val board = newBoard("Cells board")
        val sprint = "agiles/${board["id"].asText()}/sprints/${board["sprints"][0]["id"].asText()}"
        // Collapsing the orphan row is kept per user, so alice sees it collapsed and root still
        // sees it open.
        assertTrue(post("$sprint/board/orphanRow?fields=collapsed", mapOf("collapsed" to true)).json["collapsed"].asBoolean())
        assertTrue(get("$sprint/board?fields=orphanRow(collapsed)").json["orphanRow"]["collapsed"].asBoolean())
        assertFalse(get("$sprint/board?fields=orphanRow(collapsed)", user = "root").json["orphanRow"]["collapsed"].asBoolean())
        // Columns are addressed by id, so the Fixed column's id is first looked up by its
        // presentation.
        val column = get("$sprint/board?fields=columns(id,presentation)").json["columns"].first { it["presentation"].asText() == "Fixed" }["id"].asText()
        val issue = get("issues/DEMO-3?fields=id").json["id"].asText()
        // The orphan row's cell in a column has the id orphans.<column id>, and posting an issue
        // to that cell puts the issue into the sprint.
        post("$sprint/board/columns/$column/cells/orphans.$column/issues", mapOf("id" to issue))
        assertTrue(get("$sprint/board/columns/$column/cells/orphans.$column?fields=issues(id)").json["issues"].any { it["id"].asText() == issue })
        // Deleting the issue from the cell takes it out of the sprint, not only out of the cell.
        call("DELETE", "$sprint/board/columns/$column/cells/orphans.$column/issues/$issue")
        assertTrue(get("$sprint?fields=issues(id)").json["issues"].none { it["id"].asText() == issue })
    }

    @Test
    fun `a card moved into another column's cell takes the column's value and the place given`() {
        val board = newBoard("Moves board")
        val sprint = "agiles/${board["id"].asText()}/sprints/${board["sprints"][0]["id"].asText()}"
        // Two new Open tasks are made and each is added to the sprint; their ids come back as
        // first and second.
        val (first, second) = listOf("Card one", "Card two").map { summary ->
            post("issues?fields=id", mapOf("project" to "DEMO", "summary" to summary, "fields" to mapOf("State" to "Open", "Type" to "Task"))).json["id"].asText()
                .also { post("$sprint/issues", mapOf("id" to it)) }
        }
        val column = get("$sprint/board?fields=columns(id,presentation)").json["columns"].first { it["presentation"].asText() == "In Progress" }["id"].asText()
        val cell = "$sprint/board/columns/$column/cells/orphans.$column"
        // Moving a card into the In Progress cell sets its State to that column's value, and
        // leading names the card it is placed after, so first ends up after second.
        post("$cell/issuesOrder", mapOf("moved" to mapOf("id" to second)))
        post("$cell/issuesOrder", mapOf("moved" to mapOf("id" to first), "leading" to mapOf("id" to second)))
        val issues = get("$cell?fields=issues(id,fields)").json["issues"]
        assertEquals(listOf(second, first), issues.map { it["id"].asText() })
        assertTrue(issues.all { it["fields"]["State"].asText() == "In Progress" })
    }

    @Test
    fun `a swimlane is added for a swimlane issue and taken away again`() {
        val board = newBoard("Lanes board")
        val sprint = "agiles/${board["id"].asText()}/sprints/${board["sprints"][0]["id"].asText()}"
        // A User Story is made, and then a child task under it with State left empty.
        val created = post("issues?fields=id,idReadable", mapOf("project" to "DEMO", "summary" to "Lane story", "fields" to mapOf("State" to "Open", "Type" to "User Story"))).json
        val story = created["id"].asText()
        val task = post("issues?fields=idReadable", mapOf("project" to "DEMO", "summary" to "Lane task", "parent" to created["idReadable"].asText(), "fields" to mapOf("State" to null))).json["idReadable"].asText()
        fun swimlanes() = get("$sprint/board?fields=swimlanes(id)").json["swimlanes"].map { it["id"].asText() }
        // The swimlane is given by $type IssueBasedSwimlane and the story's id. With
        // withIssues=true the child task must then have State Open, and the board's swimlanes must
        // be exactly the story.
        assertEquals(200, post("$sprint/board/swimlanes?withIssues=true", mapOf("\$type" to "IssueBasedSwimlane", "issue" to mapOf("id" to story))).status)
        assertEquals("Open", get("issues/$task?fields=fields").json["fields"]["State"].asText())
        assertEquals(listOf(story), swimlanes())
        // A swimlane is deleted by the story's id, which leaves the board with none.
        call("DELETE", "$sprint/board/swimlanes/$story")
        assertEquals(listOf<String>(), swimlanes())
    }

    @Test
    fun `a project from the scrum template gets its fields and boards`() {
        // Creating a project from a template needs root, and the scrum template gives its issues
        // State, Type and Priority, with Open and Task as a new issue's values.
        val project = post("projects?fields=shortName", mapOf("name" to "Scrum Project", "shortName" to "SP", "template" to "scrum"), user = "root").json
        assertEquals("SP", project["shortName"].asText())
        val issue = post("issues?fields=id,fields", mapOf("project" to "SP", "summary" to "Story", "fields" to mapOf("Priority" to "Major")), user = "root").json
        assertEquals(listOf("Open", "Task", "Major"), listOf("State", "Type", "Priority").map { issue["fields"][it].asText() })
        // The template also makes a board named after the project with Project Development added,
        // found here by that full name.
        val board = get("agiles?fields=id,name,sprints(id)", user = "root").json.first { it["name"].asText() == "Scrum Project Project Development" }
        val sprint = "agiles/${board["id"].asText()}/sprints/${board["sprints"][0]["id"].asText()}"
        post("$sprint/issues", mapOf("id" to issue["id"].asText()), user = "root")
        // The first column must be Open and must hold the new issue's card, SP-1.
        val first = get("$sprint/board?fields=columns(presentation,cells(issues(idReadable)))", user = "root").json["columns"][0]
        assertEquals("Open", first["presentation"].asText())
        assertTrue(first["cells"].any { cell -> cell["issues"].any { it["idReadable"].asText() == "SP-1" } })
    }

    @Test
    fun `a project from the kanban template has no WIP limit on Backlog and Done`() {
        post("projects", mapOf("name" to "Kanban Project", "shortName" to "KP", "template" to "kanban"), user = "root")
        // The kanban project's board is found by the start of its name, and only Backlog and Done
        // may have a null WIP limit.
        val board = get("agiles?fields=name,columnSettings(columns(presentation,wipLimit(max)))", user = "root").json.first { it["name"].asText().startsWith("Kanban Project") }
        assertEquals(listOf("Backlog", "Done"), board["columnSettings"]["columns"].filter { it["wipLimit"].isNull }.map { it["presentation"].asText() })
    }

    @Test
    fun `swimlanes by project hold the cards of their project`() {
        // On a scrum board over DEMO and WEB, swimlanes by the project attribute give a lane for
        // each project, named by its short name.
        val board = post("agiles?template=scrum&fields=id,sprints(id)", mapOf("name" to "Project lanes", "projects" to listOf("DEMO", "WEB").map { mapOf("id" to projectId(it)) })).json
        // The swimlane field is given by the id project, an attribute of the issue rather than a
        // custom field's entity id.
        post("agiles/${board["id"].asText()}", mapOf("swimlaneSettings" to mapOf("\$type" to "AttributeBasedSwimlaneSettings", "enabled" to true, "field" to mapOf("id" to "project"))))
        val sprint = "agiles/${board["id"].asText()}/sprints/${board["sprints"][0]["id"].asText()}"
        post("$sprint/issues", mapOf("id" to get("issues/WEB-1?fields=id").json["id"].asText()))
        val lane = get("$sprint/board?fields=swimlanes(name,cells(issues(idReadable)))").json["swimlanes"].first { it["name"].asText() == "WEB" }
        assertTrue(lane["cells"].any { cell -> cell["issues"].any { it["idReadable"].asText() == "WEB-1" } })
    }

    @Test
    fun `the user's agile profile lists the boards they made as favourites and the sprint they opened last`() {
        val board = newBoard("Favourite board")
        // A board is listed among its maker's favourites as soon as it is made.
        assertTrue(get("agileUserProfile?fields=favoriteAgileBoards(name)").json["favoriteAgileBoards"].any { it["name"].asText() == "Favourite board" })
        val sprint = board["sprints"][0]["id"].asText()
        get("agiles/${board["id"].asText()}/sprints/$sprint/board?fields=notOnBoardCount")
        UserActionJobContainer.awaitJobs()
        assertEquals(sprint, get("agileUserProfile/visitedSprints/${board["id"].asText()}?fields=id").json["id"].asText())
    }

    @Test
    fun `a new issue joins the board's default sprint`() {
        val board = newBoard("Default sprint board")
        val sprint = board["sprints"][0]["id"].asText()
        // Once this sprint is the default, a new DEMO issue made with no sprint given must be put
        // into it.
        post("agiles/${board["id"].asText()}/sprintsSettings", mapOf("defaultSprint" to mapOf("id" to sprint)))
        val issue = post("issues?fields=idReadable", mapOf("project" to "DEMO", "summary" to "Joins the default sprint")).json["idReadable"].asText()
        assertTrue(get("issues/$issue/sprints?fields=id").json.any { it["id"].asText() == sprint })
    }

    @Test
    fun `a scrum board synced with a version field gets a sprint per unreleased version with its issues`() {
        val board = newBoard("Synced board")["id"].asText()
        // The Fix versions prototype's entity id is read inside a transaction and sent as the sync
        // field.
        val fixVersionsId = transactional { XdCustomFieldPrototype.findPrototype("Fix versions")!!.entity.toIdString() }
        post("agiles/$board/sprintsSettings", mapOf("isExplicit" to false, "sprintSyncField" to mapOf("id" to fixVersionsId)))
        // Syncing runs as jobs, so the sprints are read only after awaitJobs.
        UserActionJobContainer.awaitJobs()
        val sprints = get("agiles/$board/sprints?fields=name,archived,issues(idReadable)").json.associateBy { it["name"].asText() }
        // There must be a sprint for each version plus Unscheduled, and the earlier First sprint
        // is kept as archived rather than removed.
        assertTrue(sprints.keys.containsAll(listOf("1.0", "2.0", "Unscheduled")))
        assertTrue(sprints.getValue("First sprint")["archived"].asBoolean())
        assertTrue(sprints.getValue("1.0")["issues"].any { it["idReadable"].asText() == "DEMO-3" })
        // Going back to explicit sprints keeps the synced sprint 1.0 and the issues in it.
        post("agiles/$board/sprintsSettings", mapOf("isExplicit" to true))
        UserActionJobContainer.awaitJobs()
        val explicit = get("agiles/$board/sprints?fields=name,issues(idReadable)").json.first { it["name"].asText() == "1.0" }
        assertTrue(explicit["issues"].any { it["idReadable"].asText() == "DEMO-3" })
    }

    @Test
    fun `a user who may only read a board makes it a favourite and changes nothing else`() {
        val board = newBoard("Shared board")["id"].asText()
        post("agiles/$board", mapOf("readSharingSettings" to mapOf("projectBased" to true)))
        // bob may only read the board, yet making it a favourite answers 200, while renaming it
        // still answers 403.
        assertEquals(200, post("agiles/$board", mapOf("favorite" to true), user = "bob").status)
        assertTrue(get("agileUserProfile?fields=favoriteAgileBoards(name)", user = "bob").json["favoriteAgileBoards"].any { it["name"].asText() == "Shared board" })
        assertEquals(403, post("agiles/$board", mapOf("name" to "Bob's board"), user = "bob").status)
    }
}
