package jetbrains.youtrack.agile

import jetbrains.youtrack.agile.HostFixture.get
import jetbrains.youtrack.agile.HostFixture.newBoard
import jetbrains.youtrack.agile.HostFixture.post
import jetbrains.youtrack.agile.HostFixture.projectId
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BoardSettingsTest {
    @Test
    fun `a board is renamed, a name with a slash is refused, and a user who may not update it is refused`() {
        val board = newBoard("Settings board")["id"].asText()
        post("agiles/$board", mapOf("name" to "Renamed board"))
        assertEquals("Renamed board", get("agiles/$board?fields=name").json["name"].asText())
        assertEquals(400, post("agiles/$board", mapOf("name" to "A/B")).status)
        assertEquals("Renamed board", get("agiles/$board?fields=name").json["name"].asText())
        assertTrue(post("agiles/$board", mapOf("name" to "Bob's board"), user = "bob").status in listOf(403, 404))
    }

    @Test
    fun `the board view has its columns with the sprint's cards`() {
        val board = newBoard("View board", "kanban")
        val sprint = board["sprints"][0]["id"].asText()
        post("agiles/${board["id"].asText()}/sprints/$sprint/issues", mapOf("id" to get("issues/DEMO-2?fields=id").json["id"].asText()))
        val view = get("agiles/${board["id"].asText()}/sprints/$sprint/board?fields=columns(presentation,cells(issues(idReadable)))").json
        val column = view["columns"].first { it["presentation"].asText() == "In Progress" }
        assertTrue(column["cells"].any { cell -> cell["issues"].any { it["idReadable"].asText() == "DEMO-2" } })
    }

    @Test
    fun `a project from the scrum template gets its fields and boards`() {
        val project = post("projects?fields=shortName", mapOf("name" to "Scrum Project", "shortName" to "SP", "template" to "scrum"), user = "root").json
        assertEquals("SP", project["shortName"].asText())
        val issue = post("issues?fields=id,fields", mapOf("project" to "SP", "summary" to "Story", "fields" to mapOf("Priority" to "Major")), user = "root").json
        assertEquals(listOf("Open", "Task", "Major"), listOf("State", "Type", "Priority").map { issue["fields"][it].asText() })
        val board = get("agiles?fields=id,name,sprints(id)", user = "root").json.first { it["name"].asText() == "Scrum Project Project Development" }
        val sprint = "agiles/${board["id"].asText()}/sprints/${board["sprints"][0]["id"].asText()}"
        post("$sprint/issues", mapOf("id" to issue["id"].asText()), user = "root")
        val first = get("$sprint/board?fields=columns(presentation,cells(issues(idReadable)))", user = "root").json["columns"][0]
        assertEquals("Open", first["presentation"].asText())
        assertTrue(first["cells"].any { cell -> cell["issues"].any { it["idReadable"].asText() == "SP-1" } })
    }

    @Test
    fun `swimlanes by project hold the cards of their project`() {
        val board = post("agiles?template=scrum&fields=id,sprints(id)", mapOf("name" to "Project lanes", "projects" to listOf("DEMO", "WEB").map { mapOf("id" to projectId(it)) })).json
        post("agiles/${board["id"].asText()}", mapOf("swimlaneSettings" to mapOf("\$type" to "AttributeBasedSwimlaneSettings", "enabled" to true, "field" to mapOf("id" to "project"))))
        val sprint = "agiles/${board["id"].asText()}/sprints/${board["sprints"][0]["id"].asText()}"
        post("$sprint/issues", mapOf("id" to get("issues/WEB-1?fields=id").json["id"].asText()))
        val lane = get("$sprint/board?fields=swimlanes(name,cells(issues(idReadable)))").json["swimlanes"].first { it["name"].asText() == "WEB" }
        assertTrue(lane["cells"].any { cell -> cell["issues"].any { it["idReadable"].asText() == "WEB-1" } })
    }

    @Test
    fun `the user's agile profile lists the boards they made as favourites`() {
        newBoard("Favourite board")
        assertTrue(get("agileUserProfile?fields=favoriteAgileBoards(name)").json["favoriteAgileBoards"].any { it["name"].asText() == "Favourite board" })
    }
}
