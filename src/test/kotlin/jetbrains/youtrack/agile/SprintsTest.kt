/*
 * Exercises the agile board sprint REST API end to end through the HostFixture helpers. Each test
 * makes its own board with newBoard, drives it with post, get and call, and checks status codes
 * and the returned JSON. The two event-stream tests open the stream with lines before posting the
 * updates that should show up on it, and they run under a 30-second preemptive timeout so that a
 * missing event fails the test instead of hanging it. The tests depend on host data such as
 * project DEMO and issue DEMO-1. One test swaps System.err to capture a security-log line.
 */
package jetbrains.youtrack.agile

import jetbrains.youtrack.agile.HostFixture.call
import jetbrains.youtrack.agile.HostFixture.get
import jetbrains.youtrack.agile.HostFixture.lines
import jetbrains.youtrack.agile.HostFixture.newBoard
import jetbrains.youtrack.agile.HostFixture.post
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTimeoutPreemptively
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.time.Duration

class SprintsTest {
    @Test
    fun `sprints are created, renamed and deleted`() {
        val board = newBoard("Sprints board")["id"].asText()
        val sprint = post("agiles/$board/sprints?fields=id,name", mapOf("name" to "Sprint 2")).json
        assertEquals("Sprint 2", sprint["name"].asText())
        // A rename is a POST to the sprint's own path; the goal is sent along but never checked.
        post("agiles/$board/sprints/${sprint["id"].asText()}", mapOf("name" to "Sprint two", "goal" to "Ship"))
        assertEquals("Sprint two", get("agiles/$board/sprints/${sprint["id"].asText()}?fields=name").json["name"].asText())
        assertEquals(200, call("DELETE", "agiles/$board/sprints/${sprint["id"].asText()}").status)
        // A new board already holds one sprint named "First sprint", so after the delete the list
        // is exactly that name.
        assertEquals(listOf("First sprint"), get("agiles/$board/sprints?fields=name").json.map { it["name"].asText() })
    }

    @Test
    fun `an issue put in a sprint is in it, and an issue taken out is not`() {
        val board = newBoard("Membership board")
        // Uses the sprint that newBoard created instead of making a new one.
        val sprint = board["sprints"][0]["id"].asText()
        // The sprint endpoints take the database id, so DEMO-1's readable id is first turned into
        // it.
        val issue = get("issues/DEMO-1?fields=id").json["id"].asText()
        post("agiles/${board["id"].asText()}/sprints/$sprint/issues", mapOf("id" to issue))
        assertTrue(get("agiles/${board["id"].asText()}/sprints/$sprint?fields=issues(idReadable)").json["issues"].any { it["idReadable"].asText() == "DEMO-1" })
        // Removal addresses the issue by its database id under the sprint's issues path.
        assertEquals(200, call("DELETE", "agiles/${board["id"].asText()}/sprints/$sprint/issues/$issue").status)
        assertTrue(get("agiles/${board["id"].asText()}/sprints/$sprint?fields=issues(idReadable)").json["issues"].none { it["idReadable"].asText() == "DEMO-1" })
    }

    @Test
    fun `a deleted sprint no longer holds its issues`() {
        val board = newBoard("Short sprints board")["id"].asText()
        val sprint = post("agiles/$board/sprints?fields=id", mapOf("name" to "Short sprint")).json["id"].asText()
        val issue = post("issues?fields=id", mapOf("project" to "DEMO", "summary" to "Short sprint card")).json["id"].asText()
        post("agiles/$board/sprints/$sprint/issues", mapOf("id" to issue))
        // Membership is read from the issue's side both before and after the delete, so the final
        // check shows the link is gone there while the issue itself still answers.
        assertEquals(listOf("Short sprint"), get("issues/$issue/sprints?fields=name").json.map { it["name"].asText() })
        call("DELETE", "agiles/$board/sprints/$sprint")
        assertEquals(0, get("issues/$issue/sprints?fields=name").json.size())
    }

    @Test
    fun `a sprint of a board synced to a field is not renamed to a value the field has`() {
        val board = newBoard("Unique versions board", "version")
        // A board synced to the version field is expected to hold sprints named after its values,
        // among them 1.0 and 2.0.
        val sprint = board["sprints"].first { it["name"].asText() == "1.0" }["id"].asText()
        assertEquals(400, post("agiles/${board["id"].asText()}/sprints/$sprint", mapOf("name" to "2.0")).status)
        val names = get("agiles/${board["id"].asText()}/sprints?fields=name").json.map { it["name"].asText() }
        // 1.0 is still present and 2.0 appears only once, so the refused rename created no
        // duplicate.
        assertTrue("1.0" in names && names.count { it == "2.0" } == 1)
    }

    @Test
    fun `a sprint's event stream tells of a card whose state changes`() {
        val board = newBoard("Live board")
        val sprint = "agiles/${board["id"].asText()}/sprints/${board["sprints"][0]["id"].asText()}"
        // The card starts in Open so that the later update really changes its state.
        val issue = post("issues?fields=id,idReadable", mapOf("project" to "DEMO", "summary" to "Live card", "fields" to mapOf("State" to "Open"))).json
        post("$sprint/issues", mapOf("id" to issue["id"].asText()))
        // If the event never arrives, anyMatch would block on the open stream forever, so the
        // timeout stops the test after 30 seconds.
        assertTimeoutPreemptively(Duration.ofSeconds(30)) {
            // The update is posted only once the stream is open, so the resulting event falls
            // inside it; use closes the stream afterwards.
            lines("eventSource?ticket=${get("$sprint?fields=eventSourceTicket").json["eventSourceTicket"].asText()}").use { stream ->
                post("issues/${issue["idReadable"].asText()}/update", mapOf("fields" to mapOf("State" to "In Progress")))
                // anyMatch returns at the first matching line and leaves the rest of the stream
                // unread.
                assertTrue(stream.anyMatch { it == "event: sprintCellUpdate" })
            }
        }
    }

    @Test
    fun `a sprint's event stream tells of a backlog issue that no longer matches and of a changed swimlane`() {
        val board = newBoard("Live backlog board")
        val sprint = "agiles/${board["id"].asText()}/sprints/${board["sprints"][0]["id"].asText()}"
        val story = post("issues?fields=id,idReadable", mapOf("project" to "DEMO", "summary" to "Live story", "fields" to mapOf("State" to "Open", "Type" to "User Story"))).json
        val task = post("issues?fields=id,idReadable", mapOf("project" to "DEMO", "summary" to "Live backlog task", "fields" to mapOf("State" to "Open", "Type" to "Task"))).json
        // Only the story goes into the sprint; the task stays in the backlog.
        post("$sprint/issues", mapOf("id" to story["id"].asText()))
        val ticket = get("$sprint?fields=eventSourceTicket").json["eventSourceTicket"].asText()
        assertTimeoutPreemptively(Duration.ofSeconds(30)) {
            lines("eventSource?ticket=$ticket").use { stream ->
                post("agiles/${board["id"].asText()}/backlogSubscription", mapOf("subscribe" to true, "eventSourceTicketId" to ticket, "nodes" to listOf(mapOf("issue" to task["id"].asText(), "matches" to true))))
                // Moving the task to Fixed is meant to make it stop matching; renaming the story
                // is meant to bring a swimlane update.
                post("issues/${task["idReadable"].asText()}/update", mapOf("fields" to mapOf("State" to "Fixed")))
                post("issues/${story["idReadable"].asText()}/update", mapOf("summary" to "Live story renamed"))
                // Keeps two kinds of lines: the swimlane event line itself, and any data line that
                // names the task together with matchesSearch false.
                val told = stream.filter { it == "event: sprintSwimlaneUpdate" || it.contains("\"id\":\"${task["id"].asText()}\"") && it.contains("\"matchesSearch\":false") }
                // Each kept line maps to whether it starts with "event:". distinct yields true for
                // the swimlane event and false for the task line, and limit(2) ends the read once
                // both are seen, for example [false, true] counts 2. Swimlane events alone give
                // only [true], and the read continues until the timeout.
                assertEquals(2L, told.map { it.startsWith("event:") }.distinct().limit(2).count())
            }
        }
    }

    @Test
    fun `a board is deleted`() {
        val board = newBoard("Deleted board")["id"].asText()
        assertEquals(200, call("DELETE", "agiles/$board").status)
        // Checked by name, which only this test uses.
        assertTrue(get("agiles?fields=name").json.none { it["name"].asText() == "Deleted board" })
    }

    @Test
    fun `a removed board writes its security-log line`() {
        val board = newBoard("Audited board")["id"].asText()
        val log = ByteArrayOutputStream()
        val err = System.err
        // Autoflush is on, so each line printed to stderr reaches the buffer at once.
        System.setErr(PrintStream(log, true))
        try {
            call("DELETE", "agiles/$board")
        } finally {
            System.setErr(err)
        }
        // Matched only up to the board's name, leaving out whatever follows it inside the bracket.
        assertTrue(log.toString().contains("Remove agile board [Audited board"))
    }
}
