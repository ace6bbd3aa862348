package jetbrains.youtrack.agile

import jetbrains.youtrack.agile.HostFixture.call
import jetbrains.youtrack.agile.HostFixture.get
import jetbrains.youtrack.agile.HostFixture.newBoard
import jetbrains.youtrack.agile.HostFixture.post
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
        assertEquals(400, post("agiles/$board", mapOf("name" to "A/B")).status)
        assertEquals("Renamed board", get("agiles/$board?fields=name").json["name"].asText())
        assertTrue(post("agiles/$board", mapOf("name" to "Bob's board"), user = "bob").status in listOf(403, 404))
    }

    @Test
    fun `card fields are added and removed, and a coding by project takes a colour per project`() {
        val board = newBoard("Card board")["id"].asText()
        val field = get("agiles/$board?fields=estimationField(id)").json["estimationField"]["id"].asText()
        val cards = "agiles/$board?fields=cardSettings(fields(field(id)))"
        val added = post(cards, mapOf("cardSettings" to mapOf("fields" to listOf(mapOf("field" to mapOf("id" to field))))))
        assertEquals(field, added.json["cardSettings"]["fields"][0]["field"]["id"].asText())
        assertEquals(0, post(cards, mapOf("cardSettings" to mapOf("fields" to emptyList<Any>()))).json["cardSettings"]["fields"].size())
        assertEquals(200, post("agiles/$board", mapOf("colorCoding" to mapOf("\$type" to "ProjectBasedColorCoding"))).status)
        val demo = HostFixture.projectId("DEMO")
        val colors = "agiles/$board/colorCoding/projectColors"
        post(colors, mapOf("project" to mapOf("id" to demo), "color" to mapOf("id" to "4")))
        assertEquals("4", get("$colors?fields=color(id)").json[0]["color"]["id"].asText())
        val put = call("PUT", "$colors/$demo?fields=project(id),color(id)", body = mapOf("project" to mapOf("id" to demo), "color" to mapOf("id" to "12")))
        assertEquals(listOf(demo, "12"), listOf(put.json["project"]["id"].asText(), put.json["color"]["id"].asText()))
        assertEquals(200, post("agiles/$board", mapOf("colorCoding" to null)).status)
    }

    @Test
    fun `answers show the swimlane field and the sprints settings as stored`() {
        val board = newBoard("Stored board")["id"].asText()
        val type = get("agiles/$board?fields=swimlaneSettings(field(id,presentation))").json["swimlaneSettings"]["field"]
        assertEquals("Type", type["presentation"].asText())
        post("agiles/$board/sprintsSettings", mapOf("isExplicit" to false, "sprintSyncField" to mapOf("id" to type["id"].asText())))
        assertFalse(post("agiles/$board/sprintsSettings?fields=cardOnSeveralSprints", mapOf("cardOnSeveralSprints" to true)).json["cardOnSeveralSprints"].asBoolean())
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
        assertTrue(get("agiles?fields=name", user = "root").json.any { it["name"].asText().contains("Scrum Project") })
    }

    @Test
    fun `the user's agile profile lists the boards they made as favourites`() {
        newBoard("Favourite board")
        assertTrue(get("agileUserProfile?fields=favoriteAgileBoards(name)").json["favoriteAgileBoards"].any { it["name"].asText() == "Favourite board" })
    }

    @Test
    fun `a user who may only read a board makes it a favourite and changes nothing else`() {
        val board = newBoard("Shared board")["id"].asText()
        post("agiles/$board", mapOf("readSharingSettings" to mapOf("projectBased" to true)))
        assertEquals(200, post("agiles/$board", mapOf("favorite" to true), user = "bob").status)
        assertTrue(get("agileUserProfile?fields=favoriteAgileBoards(name)", user = "bob").json["favoriteAgileBoards"].any { it["name"].asText() == "Shared board" })
        assertEquals(403, post("agiles/$board", mapOf("name" to "Bob's board"), user = "bob").status)
    }
}
