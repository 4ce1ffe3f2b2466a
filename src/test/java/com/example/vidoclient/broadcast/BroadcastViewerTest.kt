/*
 * Robolectric tests that join a class through the TeacherStation on a tablet-sized device and
 * drive each broadcast kind with station commands. Each check works from what is on screen,
 * screenshot pixels, the units taken by DecoderStandIn, or the station's viewer connection count.
 * Every test calls device.joinClass(station) before any broadcast. The session managers are
 * objects that outlive a test, so tearDown stops all four after the device and station are closed.
 */
package com.example.vidoclient.broadcast

import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.WindowInsets
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.example.vidoclient.broadcast.camerabroadcast.CameraBroadcastSessionManager
import com.example.vidoclient.broadcast.samplestudent.viewer.SampleNativeViewerSessionManager
import com.example.vidoclient.broadcast.screenareabroadcast.ScreenAreaBroadcastSessionManager
import com.example.vidoclient.broadcast.screenbroadcast.ScreenBroadcastSessionManager
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.DecoderStandIn
import stubs.Device
import stubs.TeacherStation
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Device.TABLET)
class BroadcastViewerTest {
    /**
     * No activity is launched by the rule itself, so compose queries see whichever activity the
     * device brings up.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val device = Device(compose)
    /**
     * The station is started when the field is built, so it is already listening before any test
     * body runs.
     */
    private val station = TeacherStation().start()
    private val picture = File("stubs/slide-picture.png")

    @After fun tearDown() {
        device.close()
        station.stop()
        // The sessions are objects for the whole run: the next test starts with none.
        ScreenBroadcastSessionManager.stop()
        ScreenAreaBroadcastSessionManager.stop()
        CameraBroadcastSessionManager.stop()
        SampleNativeViewerSessionManager.stop()
    }

    // While the app is away there is no screen to look at.
    private fun shows(picture: String) =
        runCatching { compose.onAllNodes(hasContentDescription(picture)).fetchSemanticsNodes().isNotEmpty() }.getOrDefault(false)

    /**
     * With the defaults, the slide picture is sent with an empty size and a valid token; badToken
     * asks the station to build a command that must be refused.
     */
    private fun broadcast(kind: String, source: File = picture, size: String = "", badToken: Boolean = false) =
        station.send(station.broadcastCommand(kind, source, size, badToken))

    /**
     * The quoted description only names the wait; the condition is that a node with that content
     * description exists.
     */
    private fun waitForPicture(description: String) = device.waitFor("the picture \"$description\"") { shows(description) }

    /**
     * Visibility of the status bars in the root window insets is the signal for the area
     * broadcast's fullscreen mode.
     */
    private fun systemBarsShown() = device.activity.window.decorView.rootWindowInsets.isVisible(WindowInsets.Type.statusBars())

    @Test fun screenBroadcastShowsTheTeachersPictureUntilItStopsAndRefusesAWrongToken() {
        device.joinClass(station)
        broadcast("screen")
        waitForPicture("Màn hình giáo viên")
        val shot = BitmapFactory.decodeFile(device.shot("screen-broadcast").path)
        // The pixel is sampled at the middle of the screenshot, so it only passes if the picture
        // covers the centre of the screen.
        val center = shot.getPixel(shot.width / 2, shot.height / 2)
        assertTrue("the picture's blue fills the screen", Color.blue(center) > 150 && Color.red(center) < 100)
        station.send("[CMD] __screen_broadcast_stop__")
        device.waitFor("the class screen") { device.shows("Rời lớp") && !shows("Màn hình giáo viên") }

        broadcast("screen", badToken = true)
        device.waitFor("the refusal") { device.shows("Máy giáo viên từ chối xác thực Broadcast") }
        // The count covers both broadcasts, so expecting 1 means the refused attempt adds no
        // viewer connection.
        assertEquals(1, station.viewerConnections.get())
    }

    @Test fun screenBroadcastH264HandsTheFilesAccessUnitsToTheDecoderInOrder() {
        val stream = File("stubs/teacher-screen.h264")
        device.joinClass(station)
        broadcast("screen-h264", stream, "32x16")
        // The wait needs at least six units, but only the first six are checked, so extra units do
        // not fail the test.
        device.waitFor("the decoder to take the file's six access units") { DecoderStandIn.units.size >= 6 }
        val units = DecoderStandIn.units.take(6)
        // Joining the byte arrays of the six units in order must give the file exactly, so no byte
        // may be lost, repeated or reordered.
        assertArrayEquals(stream.readBytes(), units.map { it.first }.reduce(ByteArray::plus))
        // The second value of each unit must follow this pattern, with only the first and fourth
        // unit set.
        assertEquals(listOf(true, false, false, true, false, false), units.map { it.second })
        // Exactly one text, "X", may be on screen while the H.264 viewer shows.
        assertEquals(listOf("X"), device.texts())
    }

    @Test fun areaBroadcastFollowsFullscreenAndCameraBroadcastReopensFromTheMenu() {
        device.joinClass(station)
        broadcast("area")
        waitForPicture("Vùng màn hình giáo viên đang phát")
        station.send("[CMD] __screen_area_broadcast_fullscreen_on__")
        device.waitFor("the system bars to hide") { !systemBarsShown() }
        station.send("[CMD] __screen_area_broadcast_fullscreen_off__")
        device.waitFor("the system bars to come back") { systemBarsShown() }
        station.send("[CMD] __screen_area_broadcast_stop__")
        device.waitFor("the class screen") { device.shows("Rời lớp") }

        broadcast("camera")
        waitForPicture("Camera giáo viên")
        // Closing with "X" and reopening from the menu item opens a fresh stream, which is why the
        // count reaches 3.
        device.tap("X")
        device.tap("📺 Xem phát màn hình")
        waitForPicture("Camera giáo viên")
        assertEquals("the area's stream, the camera's and the camera's again", 3, station.viewerConnections.get())
        station.send("[CMD] __camera_broadcast_stop__")
        // After the camera stop, the reopen item must disappear as well as the viewer.
        device.waitFor("the class screen without the reopen button") {
            device.shows("Rời lớp") && !device.shows("Xem phát màn hình")
        }
    }

    @Test fun sampleStudentViewerReconnectsAfterTheRelayDropsIt() {
        device.joinClass(station)
        broadcast("sample")
        waitForPicture("Màn hình học viên mẫu")
        station.dropViewers()
        // A count of 2 means exactly one new connection after the drop.
        device.waitFor("the viewer to reconnect") { station.viewerConnections.get() == 2 }
        waitForPicture("Màn hình học viên mẫu")
        station.send("[CMD] __sample_native_view_stop__")
        device.waitFor("the class screen") { device.shows("Rời lớp") }
    }

    @Test fun broadcastStartedWhileTheAppIsAwayOpensItsViewerOnReturn() {
        device.joinClass(station)
        // The broadcast arrives while the app is in the background; the viewer must appear once
        // the app comes back through a launcher intent.
        device.perform("home", station)
        broadcast("camera")
        waitForPicture("Camera giáo viên")
        assertTrue(device.started.any { it.hasCategory(android.content.Intent.CATEGORY_LAUNCHER) })
    }
}
