package jetbrains.youtrack.agile

import jetbrains.youtrack.agile.HostFixture.call
import jetbrains.youtrack.agile.HostFixture.get
import jetbrains.youtrack.agile.HostFixture.newBoard
import jetbrains.youtrack.agile.HostFixture.post
import jetbrains.youtrack.agile.HostFixture.projectId
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class HostHooksTest {
    @Test
    fun `a board is cloned with its settings`() {
        val board = newBoard("Cloned board")["id"].asText()
        val clone = post("agiles/$board/clone?fields=name,columnSettings(columns(presentation))", null).json
        assertEquals("Cloned board (copy)", clone["name"].asText())
        assertEquals(4, clone["columnSettings"]["columns"].size())
    }

    @Test
    fun `a clone of a version board gets the field's sprints and a backlog search of its own`() {
        val board = newBoard("Version source", "version")["id"].asText()
        val clone = post("agiles/$board/clone?fields=sprints(name),backlog(query)", null).json
        assertEquals(setOf("Unscheduled", "1.0", "2.0"), clone["sprints"].map { it["name"].asText() }.toSet())
        assertTrue(clone["backlog"]["query"].asText().endsWith("has: -{Board Version source (copy)}"))
    }

    @Test
    fun `adding a project to a scrum board brings it into the backlog query`() {
        val board = newBoard("Growing board")["id"].asText()
        post("agiles/$board", mapOf("projects" to listOf(mapOf("id" to projectId("DEMO")), mapOf("id" to projectId("WEB")))))
        assertTrue(get("agiles/$board?fields=backlog(query)").json["backlog"]["query"].asText().startsWith("project: {DEMO}, {WEB} "))
    }

    @Test
    fun `a board from the version template has a sprint per version of its sync field`() {
        val board = newBoard("Version board", "version")["id"].asText()
        val sprints = get("agiles/$board/sprints?fields=name").json.map { it["name"].asText() }
        assertTrue(sprints.containsAll(listOf("1.0", "2.0")))
    }

    @Test
    fun `a copied issue joins the sprints of the original`() {
        val board = newBoard("Copy board")
        val sprint = board["sprints"][0]["id"].asText()
        post("agiles/${board["id"].asText()}/sprints/$sprint/issues", mapOf("id" to get("issues/DEMO-3?fields=id").json["id"].asText()))
        val copy = post("issues/DEMO-3/copy?fields=idReadable", mapOf<String, Any>()).json["idReadable"].asText()
        assertTrue(get("issues/$copy/sprints?fields=agile(name)").json.any { it["agile"]["name"].asText() == "Copy board" })
    }

    @Test
    fun `an issue's activity lists its sprint changes`() {
        val board = newBoard("Activity board")
        post("agiles/${board["id"].asText()}/sprints/${board["sprints"][0]["id"].asText()}/issues", mapOf("id" to get("issues/DEMO-2?fields=id").json["id"].asText()))
        val added = get("issues/DEMO-2/activities?categories=SPRINT&fields=added(agile(name))").json.flatMap { it["added"] }
        assertTrue(added.any { it["agile"]["name"].asText() == "Activity board" })
    }

    @Test
    fun `a move between sprints is listed with ids, and not to a user who may not read the board`() {
        val board = newBoard("Moving board")
        val (first, second) = listOf(board["sprints"][0]["id"].asText(), post("agiles/${board["id"].asText()}/sprints?fields=id", mapOf("name" to "Sprint 2")).json["id"].asText())
        val issue = get("issues/DEMO-1?fields=id").json["id"].asText()
        post("agiles/${board["id"].asText()}/sprints/$first/issues", mapOf("id" to issue))
        post("agiles/${board["id"].asText()}/sprints/$second/issues", mapOf("id" to issue))
        call("DELETE", "agiles/${board["id"].asText()}/sprints/$first/issues/$issue")
        fun sprints(user: String, side: String) =
            get("issues/DEMO-1/activities?categories=SPRINT&fields=id,$side(id)", user).json.flatMap { it[side] }.map { it["id"].asText() }
        assertTrue(sprints("alice", "added").containsAll(listOf(first, second)) && sprints("alice", "removed").contains(first))
        assertTrue(sprints("bob", "added").none { it == first || it == second })
    }
}
