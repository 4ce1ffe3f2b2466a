/*
 * Tests how the app handles teacher lines sent by the station: chat, notices, attendance, blocks
 * on raising a hand and sending files, uploading a picked document, and a command arriving in an
 * activity intent. Replies are checked with station.hasReceived on JSON fragments, refusals with
 * the latest toast. Each test joins a class first, and tearDown closes the device before stopping
 * the station.
 */
package com.example.vidoclient.ui.screen

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.Device
import stubs.TeacherStation
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Device.TABLET)
class TeacherCommandsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val device = Device(compose)
    private val station = TeacherStation()

    @After fun tearDown() {
        device.close()
        station.stop()
    }

    /** Sends line, then a notice after it, so the line has been handled once the notice shows. */
    private fun teacherSends(line: String) {
        station.send(line)
        // The notice reuses the line as its text. Tapping "Đóng" closes it, so the next call waits
        // for a fresh "Đã nhận" rather than matching the old one.
        station.send("[CMD] __notice__|Đã nhận|$line")
        device.waitFor("the line to be handled") { device.shows("Đã nhận") }
        device.tap("Đóng")
    }

    @Test fun chatShowsTheTeachersMessagesSendsAnswersAndIsRefusedWhileBlocked() {
        device.joinClass(station.start())
        station.send("[CMD] __chat_msg__|Chào cả lớp")
        station.send("""{"type":"chat_msg","message":"Mở sách trang 12"}""")
        // Both forms, the "[CMD] __chat_msg__|" line and a JSON chat_msg object, must appear,
        // joined by a newline in one text.
        device.waitFor("both messages") { device.shows("Giáo viên: Chào cả lớp\nGiáo viên: Mở sách trang 12") }
        device.type("Nhập tin nhắn", "Em đã hiểu")
        device.tap("Gửi")
        device.waitFor("the chat line") { station.hasReceived("""{"type":"chat","message":"Em đã hiểu"}""") }
        assertTrue(device.shows("Tôi: Em đã hiểu"))

        station.send("__chat_block__|1")
        device.waitFor("the block") { device.shows("Giáo viên đang chặn chat") }
        device.tap("Gửi")
        // While blocked, "Gửi" only shows a toast.
        assertEquals("Giáo viên đang chặn nhắn tin", ShadowToast.getTextOfLatestToast())
    }

    @Test fun noticeShowsItsTitleAndText() {
        device.joinClass(station.start())
        station.send("[CMD] __notice__|Kiểm tra 15 phút|Các em chuẩn bị giấy bút")
        device.waitFor("the notice") { device.shows("Kiểm tra 15 phút") }
        assertTrue(device.shows("Các em chuẩn bị giấy bút"))
    }

    @Test fun attendanceSendsTheNameAndRefusesAnEmptyOne() {
        device.joinClass(station.start())
        station.send("[CMD] __attendance_request__")
        device.waitFor("the attendance dialog") { device.shows("Họ tên điểm danh") }
        // An empty name must be refused on screen with no attendance packet sent; only the later
        // non-empty name goes out.
        device.type("Họ tên điểm danh", "")
        device.tap("Gửi điểm danh")
        device.waitFor("the refusal") { device.shows("Tên điểm danh trống") }
        assertFalse(station.hasReceived("\"type\":\"attendance\""))

        device.type("Họ tên điểm danh", "Trần Thị Bình")
        device.tap("Gửi điểm danh")
        device.waitFor("attendance") { station.hasReceived("\"type\":\"attendance\",\"student_name\":\"Trần Thị Bình\"") }
        device.waitFor("the dialog to close") { !device.shows("Họ tên điểm danh") }
    }

    @Test fun blockedRaiseHandAndSendFileAreRefusedUntilUnblocked() {
        device.joinClass(station.start())
        teacherSends("[CMD] __raise_hand_block__|1")
        teacherSends("[CMD] __send_file_block__|on")
        device.tap("🙋 Giơ tay")
        assertEquals("Giáo viên đang chặn giơ tay", ShadowToast.getTextOfLatestToast())
        device.tap("📤 Gửi tài liệu")
        assertEquals("Giáo viên đang chặn gửi tài liệu", ShadowToast.getTextOfLatestToast())
        // While sending files is blocked, no document picker may start; after unblocking, exactly
        // one does.
        assertTrue(device.startedIntents.none { it.contains("OPEN_DOCUMENT") })

        teacherSends("[CMD] __raise_hand_block__|0")
        teacherSends("[CMD] __send_file_block__|0")
        device.tap("🙋 Giơ tay")
        device.waitFor("raise_hand") { station.hasReceived("""{"type":"raise_hand","enabled":true}""") }
        device.tap("📤 Gửi tài liệu")
        assertTrue(device.startedIntents.single { it.contains("OPEN_DOCUMENT") }.isNotEmpty())
    }

    @Test fun sendDocumentUploadsThePickedFile() {
        device.joinClass(station.start())
        val file = File(Files.createTempDirectory("picked").toFile(), "bai-tap.txt")
        val bytes = ByteArray(100_000) { (it % 251).toByte() }
        file.writeBytes(bytes)
        device.tap("📤 Gửi tài liệu")
        // pick answers the app's pending document request with a content URI for the file; the
        // upload keeps the file's name in station.uploadDir.
        device.pick(file.path)
        device.waitFor("the success message") { ShadowToast.getTextOfLatestToast() == "Đã gửi tệp: bai-tap.txt" }
        assertArrayEquals(bytes, File(station.uploadDir, "bai-tap.txt").readBytes())
    }

    @Test fun anIntentsCommandIsHandledLikeATeacherLine() {
        device.joinClass(station.start())
        // A launcher intent that reaches the running singleTop activity, as Android delivers it.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(
            device.activity,
            Intent(device.activity.intent).putExtra("command", "[CMD] __notice__|Nhắc nhở|Tập trung vào bài")
        )
        device.waitFor("the relayed notice") { device.shows("Tập trung vào bài") }
    }
}
