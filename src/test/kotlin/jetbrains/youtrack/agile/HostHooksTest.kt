package jetbrains.youtrack.agile

import jetbrains.youtrack.agile.HostFixture.get
import jetbrains.youtrack.agile.HostFixture.newBoard
import jetbrains.youtrack.agile.HostFixture.post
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
    fun `a board from the version template has a sprint per version of its sync field`() {
        val board = newBoard("Version board", "version")["id"].asText()
        val sprints = get("agiles/$board/sprints?fields=name").json.map { it["name"].asText() }
        assertTrue(sprints.containsAll(listOf("1.0", "2.0")))
    }

    @Test
    fun `a copied issue has the original's values and joins its sprints, and only a user who may create issues copies`() {
        val board = newBoard("Copy board")
        val sprint = board["sprints"][0]["id"].asText()
        post("agiles/${board["id"].asText()}/sprints/$sprint/issues", mapOf("id" to get("issues/DEMO-3?fields=id").json["id"].asText()))
        val copy = post("issues/DEMO-3/copy?fields=idReadable", mapOf<String, Any>()).json["idReadable"].asText()
        assertTrue(get("issues/$copy/sprints?fields=agile(name)").json.any { it["agile"]["name"].asText() == "Copy board" })
        assertEquals(get("issues/DEMO-3?fields=fields").json["fields"], get("issues/$copy?fields=fields").json["fields"])
        assertEquals(403, post("issues/DEMO-3/copy", mapOf<String, Any>(), user = null).status)
    }

    @Test
    fun `an issue's activity lists its sprint changes`() {
        val board = newBoard("Activity board")
        post("agiles/${board["id"].asText()}/sprints/${board["sprints"][0]["id"].asText()}/issues", mapOf("id" to get("issues/DEMO-2?fields=id").json["id"].asText()))
        val added = get("issues/DEMO-2/activities?categories=SPRINT&fields=added(agile(name))").json.flatMap { it["added"] }
        assertTrue(added.any { it["agile"]["name"].asText() == "Activity board" })
    }
}
