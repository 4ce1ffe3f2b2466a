/*
 * Drives the quick-response flow (question, claim, claim acks, status, scoreboard and restore)
 * through both station lines and direct calls to ResponseSessionManager. Payloads are JSON in
 * URL-safe Base64 after the command name, and start builds a quick question with 10 points and a
 * given think time. Ids are 32 lowercase hex characters, and me is set as the student's identity
 * before scoreboards. tearDown calls onDisconnected so the manager's state does not pass to the
 * next test.
 */
package com.example.vidoclient.response

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.Device
import stubs.TeacherStation
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Device.TABLET)
class QuickResponseTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val device = Device(compose)
    private val station = TeacherStation()
    private val context get() = RuntimeEnvironment.getApplication()
    private val me = "0123456789abcdef0123456789abcdef"
    private val first = "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa"
    private val second = "bbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbb"

    @After fun tearDown() {
        device.close()
        station.stop()
        ResponseSessionManager.onDisconnected(context)
    }

    /**
     * getUrlEncoder uses the URL-safe alphabet and keeps padding.
     */
    private fun b64(json: String) = Base64.getUrlEncoder().encodeToString(json.toByteArray())

    private fun start(id: String, think: Int) =
        "[CMD] __response_start__|" + b64("""{"response_id":"$id","type":"quick","question":"Câu $id","points":10,"think_sec":$think}""")

    private fun claim() {
        // The answer button becomes enabled only after the think time; claim waits for that before
        // tapping.
        device.waitFor("TRẢ LỜI to unlock") {
            compose.onAllNodes(hasText("TRẢ LỜI") and isEnabled()).fetchSemanticsNodes().isNotEmpty()
        }
        device.tap("TRẢ LỜI")
    }

    @Test fun claimAfterTheThinkTimeThenAcceptedFullAndTimedOut() {
        device.joinClass(station.start())
        station.send("[CMD] __response_identity__|$me")
        station.send(start(first, 2))
        device.waitFor("the question") { device.shows("Câu $first") }
        // Right after the question appears, inside the 2 s think time, no enabled answer button
        // exists.
        assertTrue(compose.onAllNodes(hasText("TRẢ LỜI") and isEnabled()).fetchSemanticsNodes().isEmpty())
        claim()
        device.waitFor("the claim") { station.hasReceived("\"response_id\":\"$first\"") }
        assertTrue(station.hasReceived("\"type\":\"response_claim\""))
        // accepted leads to the waiting screen, and a later full for the same id replaces it with
        // the full screen.
        station.send("[CMD] __response_claim_ack__|$first|accepted")
        device.waitFor("the waiting screen") { device.shows("⏳ Đã giành quyền trả lời. Chờ giáo viên chọn.") }
        station.send("[CMD] __response_claim_ack__|$first|full")
        device.waitFor("the full screen") { device.shows("Đã đủ 6 học viên giành quyền trả lời.") }

        station.send(start(second, 0))
        device.waitFor("the second question") { device.shows("Câu $second") }
        claim()
        // Because no ack is sent for the second question, the timeout text appears within 20 s and
        // the claim returns to READY.
        device.waitFor("the timeout", 20_000) { device.shows("Máy giáo viên chưa xác nhận. Kiểm tra kết nối rồi thử lại.") }
        assertEquals(ResponseClaimState.READY, ResponseSessionManager.state.value.claimState)
    }

    @Test fun scoreboardKeepsTheCodesOrderAndCloses() {
        device.joinClass(station.start())
        station.send("[CMD] __response_identity__|$me")
        station.send("[CMD] __response_scoreboard__|" + b64("""{"students":[{"instance_id":"$me","name":"An","score":5},{"instance_id":"$first","name":"Chi","score":5},{"instance_id":"$second","name":"Bình","score":9}],"updated_at":"10:05"}"""))
        device.waitFor("the scoreboard") { device.shows("Đang tham gia: 3 học viên") }
        val texts = device.texts()
        // Bình's score of 9 comes first; An and Chi tie at 5 and keep their payload order, with
        // the student's own row marked.
        assertTrue(texts.indexOf("Bình") < texts.indexOf("⭐ An (bạn)"))
        assertTrue(texts.indexOf("⭐ An (bạn)") < texts.indexOf("Chi"))
        station.send("[CMD] __response_scoreboard_close__")
        device.waitFor("the scoreboard to close") { !device.shows("Đang tham gia") }
    }

    @Test fun invalidStartsAndForeignIdsAreIgnored() {
        ResponseSessionManager.onDisconnected(context)
        // A start with unreadable Base64 still returns true, yet it sets no question.
        assertTrue(ResponseSessionManager.onTeacherCommand(context, "__response_start__|%%%"))
        // The uppercase id, like the poll-type start after it, leaves the question null.
        ResponseSessionManager.onTeacherCommand(context, start(first.uppercase(), 0).removePrefix("[CMD] "))
        ResponseSessionManager.onTeacherCommand(context, "__response_start__|" + b64("""{"response_id":"$first","type":"poll"}"""))
        assertNull(ResponseSessionManager.state.value.question)

        ResponseSessionManager.onTeacherCommand(context, start(first, 0).removePrefix("[CMD] "))
        // beginClaim succeeds on the question that is now valid and puts the claim in SENDING.
        assertTrue(ResponseSessionManager.beginClaim(first))
        // An ack and a status for another id are ignored, so the claim stays SENDING.
        ResponseSessionManager.onTeacherCommand(context, "__response_claim_ack__|$second|accepted")
        ResponseSessionManager.onTeacherCommand(context, "__response_status__|" + b64("""{"response_id":"$second","status":"selected"}"""))
        assertEquals(ResponseClaimState.SENDING, ResponseSessionManager.state.value.claimState)
        ResponseSessionManager.onTeacherCommand(context, "__response_status__|" + b64("""{"response_id":"$first","status":"finished"}"""))
        // Once FINISHED, a later waiting status does not move the claim back.
        ResponseSessionManager.onTeacherCommand(context, "__response_status__|" + b64("""{"response_id":"$first","status":"waiting"}"""))
        assertEquals(ResponseClaimState.FINISHED, ResponseSessionManager.state.value.claimState)
    }

    @Test fun restoreKeepsAQuestionFor30Minutes() {
        ResponseSessionManager.onTeacherCommand(context, start(first, 0).removePrefix("[CMD] "))
        val prefs = context.getSharedPreferences("vido_android_response", 0)
        val stored = prefs.getString("question", null)
        // Each round resets the manager, rewrites the stored question with received_at set the
        // given number of minutes in the past, and restores.
        fun restoredAfter(minutes: Long): ResponseQuestion? {
            ResponseSessionManager.onDisconnected(context)
            prefs.edit().putString("question", stored)
                .putLong("received_at", System.currentTimeMillis() - minutes * 60_000).commit()
            ResponseSessionManager.restore(context)
            return ResponseSessionManager.state.value.question
        }
        // A question 29 minutes old is restored, while one 31 minutes old is dropped and its
        // stored copy removed.
        assertEquals(first, restoredAfter(29)?.responseId)
        assertNull(restoredAfter(31))
        assertNull(prefs.getString("question", null))
    }
}
