/*
 * Tests the slide exercise flow. The station builds a start command from stubs/slide-exercise.json
 * plus media files. The app fetches and checks the media, shows the exercise, and sends version-5
 * packets (receipts with a status, later the answers) keyed by session id. Tests cover media
 * verification with retry, answers across ten pages and their submitted JSON, stop and a refused
 * late start, restore after a restart, and decode-time validation. Because
 * SlideExerciseSessionManager lives for the whole run, tearDown clears it after closing the device
 * and stopping the station.
 */
package com.example.vidoclient.tab.learning_material.slideexercise

import android.widget.EditText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.click
import androidx.compose.ui.geometry.Offset
import android.view.View
import android.view.ViewGroup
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
import java.nio.file.Files
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Device.TABLET)
class SlideExerciseTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val device = Device(compose)
    private val station = TeacherStation()
    private val exercise = File("stubs/slide-exercise.json")
    private val media = arrayOf(File("stubs/slide-picture.png"), File("stubs/slide-clip.wav"))

    @After fun tearDown() {
        device.close()
        station.stop()
        // The manager is one object for the whole run: the next test starts without an exercise.
        SlideExerciseSessionManager.suspendUiUntilNextStart()
    }

    /** What the station received on its receipt port for a session, oldest first. */
    private fun packets(session: String) = station.received()
        .mapNotNull { runCatching { JSONObject(it) }.getOrNull() }
        .filter { it.optInt("version") == 5 && it.optString("session_id") == session }

    /**
     * Waits until any packet of the session has the status, then returns the latest such packet,
     * so after a retry the newer receipt is the one read.
     */
    private fun receipt(session: String, status: String): JSONObject {
        device.waitFor("the $status receipt") { packets(session).any { it.optString("status") == status } }
        return packets(session).last { it.optString("status") == status }
    }

    /**
     * Returns the session id the station holds after building the command, which is the one the
     * receipts carry.
     */
    private fun start(vararg mediaFiles: File = media): String {
        station.send(station.slideCommand(exercise, *mediaFiles))
        return station.slideSession
    }

    /**
     * Depth-first search for the first EditText in a view tree; the essay editor of page 10 is a
     * classic view, so it is found and filled this way rather than through Compose nodes.
     */
    private fun editText(view: View): EditText? = when (view) {
        is EditText -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { editText(view.getChildAt(it)) }
        else -> null
    }

    @Test fun exerciseShowsOnceItsMediaIsVerified() {
        device.joinClass(station.start())
        receipt(start(), "shown")
        device.waitFor("the exercise") { device.shows("Bài tập slide 3") && device.shows("Xanh") }
        assertEquals(2, station.slideMedia.size)

        // A new picture whose bytes, as served, do not give its name.
        val picture = File(Files.createTempDirectory("slide").toFile(), "slide-picture.png").apply { writeBytes(media[0].readBytes() + 1) }
        val before = station.slideMedia.keys.toSet()
        val command = station.slideCommand(exercise, picture, media[1])
        // The new picture's name is the only key building the command added; single() fails if the
        // clip were given a new key too.
        val name = (station.slideMedia.keys - before).single()
        // The station now serves the old bytes under the new name, so the downloaded content does
        // not match and the app must answer with an error receipt.
        station.slideMedia[name] = media[0].readBytes()
        station.send(command)
        val session = station.slideSession
        assertTrue(receipt(session, "error").getString("message").contains("không đúng nội dung"))
        device.waitFor("the retry button") { device.shows("Thử tải lại") }

        // With the right bytes served, a retry of the same session ends in a "shown" receipt
        // without any new command.
        station.slideMedia[name] = picture.readBytes()
        device.tap("Thử tải lại")
        receipt(session, "shown")
    }

    @Test fun answersStayAcrossPagesAndAreSubmitted() {
        device.joinClass(station.start())
        val session = start()
        receipt(session, "shown")
        device.tap("Xanh")
        // The buttons act on the page shown, also right after a page change.
        device.tap("Câu tiếp"); device.tap("Câu tiếp")
        device.waitFor("page 3") { device.shows("Câu 3/10") }
        device.tap("Câu trước")
        device.waitFor("page 2") { device.shows("Câu 2/10") }
        // Page 2 takes two choices; they are submitted as q2 ["a","c"].
        device.tap("Hai"); device.tap("Bốn")
        // The number buttons jump to that page; page 3 is answered true and page 4 false.
        device.tap("3"); device.tap("ĐÚNG")
        device.tap("4"); device.tap("KHÔNG ĐỒNG Ý")
        device.tap("5")
        // The first settable text field is page 5's blank, submitted as q5 ["Hà Nội"].
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("Hà Nội")
        device.tap("6"); device.tap("am"); device.tap("_____")
        device.tap("7")
        device.waitFor("the words") { device.shows("cat runs") }
        // The words are one ClickableText: a tap on its first word, "cat".
        compose.onNode(hasText("cat runs")).performTouchInput { click(Offset(width * 0.1f, height / 2f)) }
        // The count reaching 7 shows the word tap counted; it is submitted as q7 ["u1"].
        device.waitFor("the underlined word") { device.shows("7/10 câu có đáp án") }
        device.tap("8"); device.tap("mèo"); device.tap("Động vật")
        device.tap("9"); device.tap("Con mèo"); device.tap("Meo meo"); device.tap("Con chó"); device.tap("Gâu gâu")
        device.tap("10")
        device.waitFor("the essay") { device.windows().any { editText(it) != null } }
        device.windows().firstNotNullOf(::editText).setText("Gia đình em có bốn người")
        // Back on page 1, 10/10 shows each answer was kept through every page change.
        device.tap("1")
        device.waitFor("every answer kept") { device.shows("Câu 1/10  ·  10/10 câu có đáp án") }

        // "Nộp bài" asks for confirmation and "Nộp" gives it; exactly one packet carrying answers
        // must follow.
        device.tap("Nộp bài")
        device.tap("Nộp")
        device.waitFor("the submission") { packets(session).any { it.has("answers") } }
        val answers = packets(session).single { it.has("answers") }.getJSONObject("answers")
        assertEquals(
            """{"q1":"a","q2":["a","c"],"q3":true,"q4":false,"q5":["Hà Nội"],"q6":["w1"],"q7":["u1"],"q8":{"i1":"g1"},"q9":{"l1":"r1","l2":"r2"}}""",
            JSONObject(answers.toString()).apply { remove("q10") }.toString()
        )
        assertEquals("Gia đình em có bốn người", answers.getJSONObject("q10").getString("plain_text"))
        device.waitFor("the submitted page") { device.shows("✓ Đã nộp bài thành công") }
        // A tap after submission must leave the stored answers alone: q1 stays "a" from the "Xanh"
        // tap, and the session stays active.
        device.tap("Đỏ")
        assertEquals("a", JSONObject(SlideExerciseSessionManager.active.value!!.answersJson).getString("q1"))
    }

    @Test fun stopEndsTheExerciseAndALateStartIsRefused() {
        device.joinClass(station.start())
        val command = station.slideCommand(exercise, *media)
        station.send(command)
        val session = station.slideSession
        receipt(session, "shown")
        // The stop command carries the session id; the app must leave the exercise and return to
        // the class screen.
        station.send("[CMD] __slide_exercise_stop__|$session")
        device.waitFor("the class screen") { !device.shows("Bài tập slide 3") && device.shows("Rời lớp") }

        // Resending the very same command, same session, must be refused with an error receipt and
        // must not reopen the exercise.
        station.send(command)
        assertEquals("Phiên bài tập này đã kết thúc.", receipt(session, "error").getString("message"))
        assertFalse(device.shows("Bài tập slide 3"))
    }

    @Test fun exerciseAndAnswersComeBackAfterARestart() {
        device.joinClass(station.start())
        receipt(start(), "shown")
        device.tap("Xanh")
        device.waitFor("the answer") { device.shows("1/10 câu có đáp án") }
        // Closing the device and clearing the manager leaves only what was stored; launch without
        // joinClass must bring back the exercise and its one answer.
        device.close()
        // A new process: nothing in memory, the stored session only.
        SlideExerciseSessionManager.suspendUiUntilNextStart()
        device.launch()
        device.waitFor("the restored exercise") { device.shows("Bài tập slide 3") && device.shows("1/10 câu có đáp án") }
    }

    @Test fun invalidStartsGetAnErrorReceiptAndNoScreen() {
        device.joinClass(station.start())
        // A 32-character session id and ticket with version 4: the id is well formed, so the
        // refusal can still be sent as a receipt for it.
        val json = JSONObject(exercise.readText()).put("version", 4).put("session_id", "0".repeat(32)).put("ticket", "1".repeat(32))
        // This encoder keeps '=' padding, so padded payloads are decoded too.
        station.send("__slide_exercise_start__|" + Base64.getUrlEncoder().encodeToString(json.toString().toByteArray()))
        assertEquals("Phiên bản bài tập không tương thích.", receipt("0".repeat(32), "error").getString("message"))

        // With an id that is not 32 characters no receipt can be addressed; the 1.5 s sleep gives
        // any stray packet time to arrive before checking that none did.
        json.put("version", 5).put("session_id", "not-a-session")
        station.send("__slide_exercise_start__|" + Base64.getUrlEncoder().encodeToString(json.toString().toByteArray()))
        device.sleep(1500)
        assertTrue(packets("not-a-session").isEmpty())
        assertFalse(device.shows("Bài tập slide 3"))
    }

    @Test fun startValidationRules() {
        // Calls SlideExerciseProtocol.decode directly, without the device, and returns the
        // exception message, or null when decoding succeeds.
        fun decode(change: JSONObject.() -> Unit) = runCatching {
            val json = JSONObject(exercise.readText()).put("session_id", "a".repeat(32)).put("ticket", "b".repeat(32)).apply(change)
            SlideExerciseProtocol.decode("__slide_exercise_start__|" + Base64.getUrlEncoder().encodeToString(json.toString().toByteArray()))
        }.exceptionOrNull()?.message
        assertEquals(null, decode {})
        assertEquals("Session ID hoặc ticket không hợp lệ.", decode { put("ticket", "B".repeat(32)) })
        assertEquals("Câu hỏi thiếu ID, trùng ID hoặc chưa được hỗ trợ.", decode { getJSONArray("questions").getJSONObject(1).put("id", "q1") })
        // A duplicate id and an unsupported type give the same message.
        assertEquals("Câu hỏi thiếu ID, trùng ID hoặc chưa được hỗ trợ.", decode { getJSONArray("questions").getJSONObject(1).put("type", "drawing") })
        assertEquals("Flow thiếu hoặc thừa phần tử.", decode { getJSONArray("flow").remove(3) })
        // Dropping flow item 3 reads as a missing element, while replacing it with a second entry
        // for q1 reads as a duplicate.
        assertEquals("Flow bị trùng nội dung.", decode { getJSONArray("flow").put(3, JSONObject().put("kind", "question").put("id", "q1")) })
        assertEquals("Có yêu cầu chung nhưng thiếu flow.", decode { remove("flow") })
        // 70000 is above the largest port, 65535.
        assertEquals("Cổng máy giáo viên không hợp lệ.", decode { put("media_port", 70000) })
    }
}
