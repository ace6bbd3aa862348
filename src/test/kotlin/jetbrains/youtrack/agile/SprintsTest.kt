package jetbrains.youtrack.agile

import jetbrains.youtrack.agile.HostFixture.call
import jetbrains.youtrack.agile.HostFixture.get
import jetbrains.youtrack.agile.HostFixture.newBoard
import jetbrains.youtrack.agile.HostFixture.post
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SprintsTest {
    @Test
    fun `sprints are created, renamed and deleted`() {
        val board = newBoard("Sprints board")["id"].asText()
        val sprint = post("agiles/$board/sprints?fields=id,name", mapOf("name" to "Sprint 2")).json
        assertEquals("Sprint 2", sprint["name"].asText())
        post("agiles/$board/sprints/${sprint["id"].asText()}", mapOf("name" to "Sprint two", "goal" to "Ship"))
        assertEquals("Sprint two", get("agiles/$board/sprints/${sprint["id"].asText()}?fields=name").json["name"].asText())
        assertEquals(200, call("DELETE", "agiles/$board/sprints/${sprint["id"].asText()}").status)
        assertEquals(listOf("First sprint"), get("agiles/$board/sprints?fields=name").json.map { it["name"].asText() })
    }

    @Test
    fun `an issue put in a sprint is in it, and an issue taken out is not`() {
        val board = newBoard("Membership board")
        val sprint = board["sprints"][0]["id"].asText()
        val issue = get("issues/DEMO-1?fields=id").json["id"].asText()
        post("agiles/${board["id"].asText()}/sprints/$sprint/issues", mapOf("id" to issue))
        assertTrue(get("agiles/${board["id"].asText()}/sprints/$sprint?fields=issues(idReadable)").json["issues"].any { it["idReadable"].asText() == "DEMO-1" })
        assertEquals(200, call("DELETE", "agiles/${board["id"].asText()}/sprints/$sprint/issues/$issue").status)
        assertTrue(get("agiles/${board["id"].asText()}/sprints/$sprint?fields=issues(idReadable)").json["issues"].none { it["idReadable"].asText() == "DEMO-1" })
    }

    @Test
    fun `a sprint of a board synced to a field is not renamed to a value the field has`() {
        val board = newBoard("Unique versions board", "version")
        val sprint = board["sprints"].first { it["name"].asText() == "1.0" }["id"].asText()
        assertEquals(400, post("agiles/${board["id"].asText()}/sprints/$sprint", mapOf("name" to "2.0")).status)
        val names = get("agiles/${board["id"].asText()}/sprints?fields=name").json.map { it["name"].asText() }
        assertTrue("1.0" in names && names.count { it == "2.0" } == 1)
    }

    @Test
    fun `a board is deleted`() {
        val board = newBoard("Deleted board")["id"].asText()
        assertEquals(200, call("DELETE", "agiles/$board").status)
        assertTrue(get("agiles?fields=name").json.none { it["name"].asText() == "Deleted board" })
    }
}
