/*
 * Exercises group screen sharing and group file transfer against a TeacherStation, checking both
 * what the station receives and what the device and the group managers show. Each test opens a
 * group through openGroup. The send helper runs one transfer to its completion text and then
 * compares the bytes with the station's copy. The group managers are process-wide objects, so
 * tearDown resets GroupCommandRouter, GroupScreenSessionManager and GroupFileSessionManager after
 * closing the device and stopping the station; without this, one test's group would carry into the
 * next.
 */
package com.example.vidoclient.group

import android.graphics.BitmapFactory
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import com.example.vidoclient.group.bridge.GroupCommandRouter
import com.example.vidoclient.group.filetransfer.GroupFileSessionManager
import com.example.vidoclient.group.screen.GroupScreenSessionManager
import com.example.vidoclient.screen.ScreenCaptureService
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.Device
import stubs.TeacherStation
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files

/**
 * NATIVE graphics mode makes BitmapFactory decode real image data, which the width checks on
 * relayed frames and on the viewed bitmap depend on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Device.TABLET)
class GroupScreenAndFilesTest {
    /**
     * The empty rule launches no activity of its own: Device receives the rule and drives the
     * screen through it.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val device = Device(compose)
    /**
     * JUnit builds a new instance for each test, so every test gets its own started station and
     * its own temporary folder.
     */
    private val station = TeacherStation().start()
    private val folder = Files.createTempDirectory("group-files").toFile()

    @After fun tearDown() {
        device.close()
        station.stop()
        // The group's managers are objects for the whole run: the next test starts without a group.
        GroupCommandRouter.disconnected()
        GroupScreenSessionManager.disconnect(ApplicationProvider.getApplicationContext())
        GroupFileSessionManager.disconnected()
    }

    /**
     * selfLeader decides whether the group command makes this student the leader of group 3, and
     * the tapped label names that same group, so the two numbers must change together.
     */
    private fun openGroup(selfLeader: Boolean) {
        device.joinClass(station)
        station.send(station.groupCommand(3, selfLeader))
        device.tap("👥 Nhóm 3")
    }

    /**
     * Byte i is i mod 253, so a shifted or truncated copy fails the byte comparison; for example,
     * byte 300 holds 47.
     */
    private fun file(name: String, size: Int) = File(folder, name).apply { writeBytes(ByteArray(size) { (it % 253).toByte() }) }

    /** Sends the file from the page and waits for the app's completion message. */
    private fun send(page: String, file: File, done: String) {
        device.tap(page)
        // The station's file lines are cleared before the pick, so the later first() and any()
        // checks see only this transfer's lines.
        station.groupFileLines.clear()
        // Only the leader's page gets one tick before its button is tapped; the member pages are
        // tapped straight away.
        if (page == "Gửi tệp cho thành viên") device.tick(1)
        device.tap(if (page == "Gửi tệp cho thành viên") "Chọn tệp và gửi" else "Chọn tệp để nộp")
        device.pick(file.path)
        device.waitFor(done) { device.shows(done) }
        // The station's copy is found by the same file name, so the files within one test need
        // distinct names.
        assertArrayEquals(file.readBytes(), File(station.groupFilesDir, file.name).readBytes())
    }

    @Test fun leaderSharesTheScreenWithTheGroupUntilTheLeaderStops() {
        openGroup(selfLeader = true)
        device.tap("Phát màn hình")
        // The second tap targets the second node with the same text (index 1), not the first one
        // tapped above.
        device.tap("Phát màn hình", index = 1)
        device.shareScreen()
        // At least two frames are required, so last() is checked after the relay has produced more
        // than a single frame.
        device.waitFor("the relay to take frames") { station.groupScreenFrames.size >= 2 && device.shows("Đang phát màn hình cho nhóm") }
        // The app's screen, at the source's 640-pixel width.
        assertEquals(640, BitmapFactory.decodeByteArray(station.groupScreenFrames.last(), 0, station.groupScreenFrames.last().size).width)

        device.tap("■ Dừng chia sẻ")
        device.waitFor("the source to end") { !station.groupSourceConnected && device.shows("Phát màn hình") }
        // Counting the frames, sleeping 1.5 s and counting again shows that nothing more reaches
        // the station once sharing has stopped.
        val frames = station.groupScreenFrames.size
        device.sleep(1_500)
        assertEquals(frames, station.groupScreenFrames.size)
        // Only the group source stopped: the capture goes on.
        assertTrue(ScreenCaptureService.isCaptureActive())
    }

    @Test fun memberWatchesTheGroupScreenUntilItStopsAndABadTokenIsRefused() {
        openGroup(selfLeader = false)
        station.send(station.groupViewCommand(File("stubs/slide-picture.png")))
        // The viewer is judged by the manager's state rather than by the screen, so this works
        // even before any text appears.
        device.waitFor("the leader's screen") { GroupScreenSessionManager.state.value.viewBitmap != null }
        assertEquals(48, GroupScreenSessionManager.state.value.viewBitmap!!.width)
        device.tap("Đóng")
        // Closing the viewer only hides it; the view itself still runs until the station ends it
        // below.
        device.waitFor("the viewer to close") { !GroupScreenSessionManager.state.value.showViewer }

        // A view command with no file ends the view, which clears viewKey.
        station.send(station.groupViewCommand(null))
        device.waitFor("the view to end") { GroupScreenSessionManager.state.value.viewKey == null }

        // The same picture with a bad token must give the refusal text and leave no bitmap in the
        // state.
        station.send(station.groupViewCommand(File("stubs/slide-picture.png"), badToken = true))
        device.waitFor("the refusal") { device.shows("Không được phép xem màn hình nhóm") }
        assertNull(GroupScreenSessionManager.state.value.viewBitmap)
    }

    @Test fun aGroupPresentingToTheClassIsWatchedOutsideAnyGroupThroughTheTeachersGroupLines() {
        openGroup(selfLeader = false)
        // Group 0 with end = true takes the student out of the group, so the following view
        // arrives while the student belongs to no group.
        station.send(station.groupCommand(0, end = true))
        station.send(station.groupViewCommand(File("stubs/slide-picture.png"), presentationClass = true))
        device.waitFor("the presenting group's screen") { GroupScreenSessionManager.state.value.viewBitmap != null }
        // A group line makes every group part follow the (absent) session.
        station.send(station.voteCommand("end"))
        device.sleep(1_000)
        // After the vote's end line and a 1 s wait, the presenting group's viewer is still shown.
        assertTrue(GroupScreenSessionManager.state.value.showViewer)
    }

    @Test fun groupFilesArriveWithTheSameBytesInEachDirectionAndAnOversizeFileIsRefused() {
        openGroup(selfLeader = false)
        // As a member, the student submits to the leader, and that transfer's lines carry mode
        // submit_to_leader.
        send("Nộp tệp cho nhóm trưởng", file("bai-lam.txt", 5_000), "Đã nhận đủ ở 1/1 máy")
        assertTrue(station.groupFileLines.any { it.optString("mode") == "submit_to_leader" })

        // Making this student leader of the same group opens the leader's send page for the next
        // transfer.
        station.send(station.groupCommand(3, selfLeader = true))
        send("Gửi tệp cho thành viên", file("tai-lieu.bin", 300_000), "Đã nhận đủ ở 1/1 máy")
        // The first line of the leader's transfer names the member it went to in recipient_ids.
        assertEquals("hs-binh", station.groupFileLines.first().getJSONArray("recipient_ids").getString(0))
        send("Nộp tệp cho giáo viên", file("bao-cao.txt", 2_000), "Giáo viên đã nhận đủ 1 tệp")

        // A file over 1 GiB (sparse) is refused before anything is asked of the teacher.
        val large = File(folder, "lon.bin").also { RandomAccessFile(it, "rw").use { raf -> raf.setLength(1024L * 1024 * 1024 + 1) } }
        station.groupFileLines.clear()
        // The submit page from the last send is still open, so its button is tapped directly.
        device.tap("Chọn tệp để nộp")
        device.pick(large.path)
        device.waitFor("the refusal") { device.shows("Tệp vượt giới hạn 1 GB: lon.bin") }
        // An empty list of lines proves the refusal happened on the device, before the station was
        // contacted.
        assertTrue(station.groupFileLines.isEmpty())
    }

    @Test fun receivedFilesAppearInTheInboxAndTheHistoryWithTheirSender() {
        openGroup(selfLeader = false)
        val sent = file("de-cuong.txt", 10_000)
        station.send(station.offerCommand(sent))
        // Once the offered file is stored, the device reports a peer_finished line to the station,
        // and its ok flag must be true.
        device.waitFor("the teacher to hear it arrived") { station.groupFileLines.any { it.optString("action") == "peer_finished" } }
        assertTrue(station.groupFileLines.last { it.optString("action") == "peer_finished" }.getBoolean("ok"))
        device.tap("Tệp nhóm đã nhận")
        device.waitFor("the inbox") { device.shows("Từ: Trần Thị Bình (1 tệp)") && device.shows("de-cuong.txt") }
        // The stored copy gets a 01_ prefix; single() fails if the walk finds none or several such
        // files.
        val stored = File(device.activity.filesDir, "group/received_files").walk().single { it.name == "01_de-cuong.txt" }
        assertArrayEquals(sent.readBytes(), stored.readBytes())

        device.tap("Đóng")
        // The history entry shows the group number and the sender's name next to the file name.
        device.tap("🗂 Tệp nhóm đã nhận")
        device.waitFor("the history") { device.shows("Nhóm 3 • Từ Trần Thị Bình") && device.shows("de-cuong.txt") }
    }
}
