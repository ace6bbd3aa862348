/*
 * Checks the boards part of the HTTP API through HostFixture, which starts the host on the demo
 * seed once and sends each call as alice unless another user is named. Every test makes its boards
 * under names of its own and finds them again by name, so the tests do not rely on one another's
 * boards.
 */
package jetbrains.youtrack.agile

import jetbrains.youtrack.agile.HostFixture.get
import jetbrains.youtrack.agile.HostFixture.newBoard
import jetbrains.youtrack.agile.HostFixture.post
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AgileBoardsTest {
    @Test
    fun `a board from the scrum template has columns from the state field and a first sprint`() {
        // The fields parameter picks what the answer holds, and the board is put on DEMO, whose
        // State values must give the four columns in order.
        val board = post("agiles?template=scrum&fields=name,sprints(name),columnSettings(columns(presentation))",
            mapOf("name" to "Scrum board", "projects" to listOf(mapOf("id" to HostFixture.projectId("DEMO"))))).json
        assertEquals(listOf("Open", "In Progress", "Fixed", "Verified"), board["columnSettings"]["columns"].map { it["presentation"].asText() })
        assertEquals(listOf("First sprint"), board["sprints"].map { it["name"].asText() })
    }

    @Test
    fun `the list holds the boards the user may read`() {
        newBoard("Listed board")
        assertTrue(get("agiles?fields=name").json.any { it["name"].asText() == "Listed board" })
    }

    @Test
    fun `the backlog and the issues getter answer a list`() {
        val board = newBoard("Backlog board")["id"].asText()
        for (path in listOf("backlogIssueTree", "issuesGetter")) assertTrue(post("agiles/$board/$path", emptyList<Any>()).json.isArray)
    }

    @Test
    fun `the guest may not create boards and an unknown template is refused`() {
        // With user = null no Authorization header is sent, so the call comes as the guest and
        // must get 403.
        assertEquals(403, post("agiles", mapOf("name" to "Guest board"), user = null).status)
        assertEquals(400, post("agiles?template=nope", mapOf("name" to "No template")).status)
    }
}
