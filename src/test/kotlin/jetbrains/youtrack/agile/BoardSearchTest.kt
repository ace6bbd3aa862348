/*
 * Checks that issue search and commands know boards and sprints. A command puts an issue into a
 * sprint or takes it out, a query finds it by board and sprint, and an unknown board or value is
 * refused with 400. search runs a query through the issues endpoint and answers the readable ids
 * it finds, in the order they come.
 */
package jetbrains.youtrack.agile

import jetbrains.youtrack.agile.HostFixture.get
import jetbrains.youtrack.agile.HostFixture.newBoard
import jetbrains.youtrack.agile.HostFixture.post
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.net.URLEncoder

class BoardSearchTest {
    /**
     * URLEncoder writes spaces as plus signs, so each one is swapped for %20 before the query is
     * sent.
     */
    private fun search(query: String) = get("issues?query=${URLEncoder.encode(query, "UTF-8").replace("+", "%20")}&fields=idReadable").json.map { it["idReadable"].asText() }

    @Test
    fun `a command puts issues in a sprint and the search finds them by board and sprint`() {
        newBoard("Search board")
        assertEquals(200, post("issues/commands", mapOf("issues" to listOf("DEMO-2"), "command" to "Board {Search board} {First sprint}")).status)
        // The query form is Board {name}: {sprint}, and the whole list is compared, so DEMO-2 must
        // be the only issue found.
        assertEquals(listOf("DEMO-2"), search("Board {Search board}: {First sprint}"))
        assertTrue(search("has: {Board Search board}").contains("DEMO-2"))
        post("issues/commands", mapOf("issues" to listOf("DEMO-2"), "command" to "remove {Board Search board}"))
        assertEquals(emptyList<String>(), search("Board {Search board}: {First sprint}"))
        val markup = newBoard("Markup board")
        // The sprint is renamed to text that looks like markup, so the command's report below must
        // show that name escaped inside its bold span.
        post("agiles/${markup["id"].asText()}/sprints/${markup["sprints"][0]["id"].asText()}", mapOf("name" to "<i>1"))
        val done = post("issues/commands", mapOf("issues" to listOf("DEMO-2"), "command" to "Board {Markup board} {<i>1}")).json["done"]
        assertEquals("Set sprint <span class=\"bold\">&lt;i&gt;1</span>", done[0].asText())
    }

    @Test
    fun `a query naming an unknown board or value is refused with the parser's message`() {
        val answer = get("issues?query=Board%20Nope:%20x")
        assertEquals(400, answer.status)
        // The refusal must carry the parser's message, which names the unknown board.
        assertTrue(answer.json["error_description"].asText().contains("Nope"))
        val board = newBoard("Query board")
        val view = "agiles/${board["id"].asText()}/sprints/${board["sprints"][0]["id"].asText()}/board?fields=columns(cells(issues(id)))"
        assertEquals(400, get("$view&issuesQuery=Priority:%20Nope").status)
    }

    @Test
    fun `an issue lists its sprints on boards the user may read`() {
        val board = newBoard("Issue sprints board")
        post("agiles/${board["id"].asText()}/sprints/${board["sprints"][0]["id"].asText()}/issues", mapOf("id" to get("issues/DEMO-3?fields=id").json["id"].asText()))
        assertTrue(get("issues/DEMO-3/sprints?fields=name,agile(name)").json.any { it["agile"]["name"].asText() == "Issue sprints board" })
    }
}
