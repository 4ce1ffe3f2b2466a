/*
 * Robolectric tests of the exam flow between a station and the device. A PREPARE command makes the
 * app download and verify the paper and report exam_status lines, and START shows the paper. The
 * student's answers come back through submission, COLLECT or the time limit. Other tests cover
 * cancel, the result screen with a recorded answer, result pages opened in the browser, and
 * commands whose device, connection or token don't match. Each test starts the station inside
 * joinClass, and tearDown resets ExamSessionManager's private fields by reflection.
 */
package com.example.vidoclient.exam

import androidx.compose.runtime.MutableState
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.Lifecycle
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.Device
import stubs.TeacherStation
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Device.TABLET)
class ExamTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val device = Device(compose)
    private val station = TeacherStation()
    private val paper = File("stubs/exam-paper.json")

    @After fun tearDown() {
        device.close()
        station.stop()
        forgetExamSession()
    }

    /** The session manager is one object for the whole run: the next test starts without a session. */
    @Suppress("UNCHECKED_CAST")
    private fun forgetExamSession() {
        // Looks up a private field by name and opens it; renaming the field in ExamSessionManager
        // breaks this lookup at run time.
        fun field(name: String) = ExamSessionManager::class.java.getDeclaredField(name).apply { isAccessible = true }
        field("initialized").set(ExamSessionManager, false)
        // A property declared with `by` keeps its delegate in a field with the $delegate suffix,
        // which is why uiState is reset through its MutableState.
        field("snapshot").set(ExamSessionManager, ExamSessionView())
        (field("uiState\$delegate").get(ExamSessionManager) as MutableState<ExamSessionView>).value = ExamSessionView()
    }

    /**
     * Each status line is "exam_status " followed by JSON. The list keeps the states in the order
     * received, duplicates included.
     */
    private fun states() = station.received().filter { it.startsWith("exam_status ") }
        .map { JSONObject(it.removePrefix("exam_status ")).getString("state") }

    /** The paper with some of its fields changed. */
    private fun paperWith(change: JSONObject.() -> Unit): File =
        File.createTempFile("paper", ".json").apply { writeText(JSONObject(paper.readText()).apply(change).toString()) }

    /**
     * Counts the READY states seen so far, so the wait needs a new one; this lets a test prepare a
     * second paper after the first.
     */
    private fun prepareAndStart(paper: File, vararg extra: Pair<String, Any>) {
        val ready = states().count { it == "READY" }
        station.send(station.examCommand("prepare", paper, mapOf(*extra)))
        device.waitFor("READY") { states().count { it == "READY" } > ready }
        station.send(station.examCommand("start"))
        // The first question's header is taken as the sign that START showed the paper.
        device.waitFor("the paper") { device.shows("Câu 1 (1 điểm)") }
    }

    private fun record() {
        device.tap("🎙️ Ghi âm")
        device.waitFor("the recording") { device.shows("⏹️ Dừng ghi âm") }
        // Records for 800 ms so the answer holds some audio.
        device.sleep(800)
        device.tap("⏹️ Dừng ghi âm")
        device.waitFor("the recorded answer") { device.shows("Đã có bài ghi âm") }
    }

    private fun answersHandedIn(count: Int): JSONArray {
        // Waits for exactly count submissions, then returns the answers of the latest.
        device.waitFor("$count submissions") { station.examSubmissions().size == count }
        return station.examSubmissions().last().getJSONArray("answers")
    }

    @Test fun paperIsDownloadedVerifiedAndAcknowledged() {
        device.joinClass(station.start())
        val prepare = station.examCommand("prepare", paper)
        station.send(prepare)
        device.waitFor("READY") { "READY" in states() }
        // Exactly two states in this order: PREPARING, then READY.
        assertEquals(listOf("PREPARING", "READY"), states())
        device.waitFor("the panel") { device.shows("Đã nhận đề") }

        // The same PREPARE again is acknowledged from the verified file, not downloaded again.
        station.send(prepare)
        device.waitFor("the second READY") { states().count { it == "READY" } == 2 }
        // The first download stays the only web request.
        assertEquals(1, station.webRequests.size)

        // A sha256 that doesn't match the paper ends in ERROR and the error panel.
        station.send(station.examCommand("prepare", paper, mapOf("sha256" to "0".repeat(64))))
        device.waitFor("ERROR") { "ERROR" in states() }
        device.waitFor("the error panel") { device.shows("Lỗi nhận đề") && device.shows("SHA-256 không khớp") }
    }

    @Test fun startedExamIsAnsweredAndHandedIn() {
        device.joinClass(station.start())
        prepareAndStart(paper)
        // The countdown shows minutes starting with 09, so the timer has begun.
        assertTrue(device.shows("⏱️ Còn lại 09:"))
        assertEquals("STARTED", states().last())
        // The paper's expected answer for the blank is not shown to the student.
        assertFalse("the blank's answer is hidden", device.shows("Hà Nội"))
        for (choice in listOf("Bốn", "Đúng", "Số 2", "Số 4")) device.tap(choice)
        device.type("Chỗ trống 1", "Hà Nội")
        for (pair in listOf("Meo meo", "Gâu gâu")) {
            device.tap("Chọn đáp án ▾")
            device.tap(pair)
        }
        device.type("Bài làm tự luận", "Mùa đông trời lạnh")
        record()
        device.tap("Nộp bài")

        val answers = answersHandedIn(1)
        // The first six answers, in paper order: an index, an index, a list of indices, a list of
        // blank texts, a list of pair choices and the essay text.
        assertEquals("""[1,0,[1,2],["Hà Nội"],[0,1],"Mùa đông trời lạnh"]""", JSONArray((0..5).map { answers.get(it) }).toString())
        val audio = answers.getJSONObject(6)
        // The seventh answer carries the recording as base64; more than 1000 characters shows that
        // real audio was sent.
        assertTrue(audio.getBoolean("has_audio") && audio.getString("base64").length > 1000)
        val submission = station.examSubmissions().single()
        assertEquals("Nguyễn Văn An", submission.getJSONObject("student").getString("name"))
        device.waitFor("the submitted panel") { device.shows("Giáo viên chưa cho phép xem kết quả.") }
    }

    @Test fun collectHandsInTheSavedAnswersAndSoDoesTheTimeLimit() {
        device.joinClass(station.start())
        prepareAndStart(paper)
        device.tap("Bốn")
        station.send(station.examCommand("collect"))
        // Only the first item was answered, so COLLECT hands in its index and null for each of the
        // other six.
        assertEquals("[1,null,null,null,null,null,null]", answersHandedIn(1).toString())
        device.waitFor("the submitted panel") { device.shows("Đã nộp bài") }

        // With a 5-second limit and no tap on submit, the second submission comes from the time
        // limit.
        prepareAndStart(paperWith { put("time_limit_sec", 5) })
        device.tap("Sai")
        assertEquals("[null,1,null,null,null,null,null]", answersHandedIn(2).toString())
    }

    @Test fun cancelledPaperIsNeverStartedNorHandedIn() {
        device.joinClass(station.start())
        station.send(station.examCommand("prepare", paper))
        device.waitFor("READY") { "READY" in states() }
        // After CANCEL, the START and COLLECT below must be ignored.
        station.send(station.examCommand("cancel"))
        device.waitFor("the cancelled panel") { device.shows("Giáo viên đã hủy phát đề") }
        station.send(station.examCommand("start"))
        station.send(station.examCommand("collect"))
        device.sleep(2000)
        assertFalse(device.shows("Câu 1"))
        assertTrue(station.examSubmissions().isEmpty())
        // Cancel adds no exam_status line of its own.
        assertEquals(listOf("PREPARING", "READY"), states())
    }

    @Test fun resultScreenScoresTheAnswersAndPlaysTheRecording() {
        device.joinClass(station.start())
        // A quiz of just the first two items, so its result can be scored in full.
        val quiz = paperWith { put("items", JSONArray().put(getJSONArray("items")[0]).put(getJSONArray("items")[1])) }
        prepareAndStart(quiz, "show_result_after_submit" to true)
        device.tap("Bốn")
        device.tap("Sai")
        device.tap("Nộp bài")
        device.waitFor("the result") { device.shows("Điểm đạt được") }
        // One right answer of two: 1/2 overall, and 1/1 and 0/1 per item.
        assertTrue(device.texts().containsAll(listOf("1/2", "Đạt", "Câu 1: 1/1", "Câu 2: 0/1")))

        prepareAndStart(paper, "show_result_after_submit" to true)
        record()
        device.tap("Nộp bài")
        // The recorded answer waits for the teacher's grading, and its file name starts with q7_.
        device.waitFor("the result") { device.shows("Chờ giáo viên chấm thêm") && device.shows("Đã có ghi âm: q7_") }
        device.tap("▶️ Nghe lại ghi âm")
        device.waitFor("the playback") { device.shows("⏸️ Tạm dừng") }
    }

    @Test fun resultPageOpensInTheBrowserNowOrWhenTheAppIsBack() {
        device.joinClass(station.start())
        val first = "http://127.0.0.1:18080/20260101_101500__Lop__0123abcd.html"
        station.send("[CMD] open $first")
        device.waitFor("the browser") { device.startedIntents.any { it.endsWith(first) && "BROWSABLE" in it } }

        // Moving the activity to CREATED puts the app in the background.
        device.scenario.moveToState(Lifecycle.State.CREATED)
        val second = "http://127.0.0.1:18080/20260101_101600__Lop__0123abce.html"
        station.send("[CMD] open $second")
        device.waitFor("the browser") { device.startedIntents.any { it.endsWith(second) } }
        val launcher = device.startedIntents.indexOfFirst { "LAUNCHER" in it }
        // While in the background, the app launches itself before opening the browser.
        assertTrue(launcher in 0 until device.startedIntents.indexOfFirst { it.endsWith(second) })

        station.send("[CMD] open $second")
        station.send("[CMD] open http://127.0.0.1:18080/notes.html")
        device.sleep(1000)
        // Repeating the second link and opening a page of another name start no new browser
        // intent, so the count stays at two.
        assertEquals(device.startedIntents.toString(), 2, device.startedIntents.count { "BROWSABLE" in it })
    }

    @Test fun packetsForAnotherDeviceConnectionOrTokenAreIgnored() {
        device.joinClass(station.start())
        // A prepare for another device id is ignored, with no status and no download.
        station.send(station.examCommand("prepare", paper, mapOf("cid" to "another-device")))
        device.sleep(1500)
        assertTrue(states().isEmpty() && station.webRequests.isEmpty())

        station.send(station.examCommand("prepare", paper))
        device.waitFor("READY") { "READY" in states() }
        // A start from an earlier connection is ignored; only the one from the current connection
        // starts the exam.
        station.send(station.examCommand("start", extra = mapOf("connection_epoch" to "an-earlier-connection")))
        device.sleep(2000)
        assertFalse("STARTED" in states())
        station.send(station.examCommand("start"))
        device.waitFor("STARTED") { "STARTED" in states() }

        // A collect with another token hands in nothing; the matching collect then hands in one.
        station.send(station.examCommand("collect", extra = mapOf("token" to "another-token")))
        device.sleep(1500)
        assertTrue(station.examSubmissions().isEmpty())
        station.send(station.examCommand("collect"))
        answersHandedIn(1)
    }
}
