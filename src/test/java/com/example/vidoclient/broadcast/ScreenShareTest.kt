/*
 * End-to-end Robolectric tests of screen sharing: the device joins a class run by TeacherStation,
 * and a teacher command starts capture. The frames that reach the station are then checked for
 * size, content and when they stop. One test covers the mini screen, one the sample source that
 * pushes frames to a relay with a token, and one a refused consent. tearDown closes the device and
 * station before stopping the source.
 */
package com.example.vidoclient.broadcast

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.example.vidoclient.broadcast.samplestudent.source.SampleNativeSourceSessionManager
import com.example.vidoclient.screen.ScreenCaptureService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import stubs.Device
import stubs.TeacherStation
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Device.TABLET)
class ScreenShareTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val device = Device(compose)
    private val station = TeacherStation().start()

    @After fun tearDown() {
        device.close()
        station.stop()
        // The source's state is one object for the whole run: the next test starts with none.
        SampleNativeSourceSessionManager.stop()
    }

    /**
     * Decodes a JPEG the station received, or a device screenshot, into a Bitmap for comparison.
     */
    private fun decode(jpeg: ByteArray): Bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)

    /** The mean difference of two pictures of one size, per colour channel (0-255). */
    private fun difference(a: Bitmap, b: Bitmap): Double {
        var total = 0L
        // Samples every fourth pixel in both directions; b must be at least as large as a.
        for (y in 0 until a.height step 4) for (x in 0 until a.width step 4) {
            val p = a.getPixel(x, y)
            val q = b.getPixel(x, y)
            total += abs(Color.red(p) - Color.red(q)) + abs(Color.green(p) - Color.green(q)) + abs(Color.blue(p) - Color.blue(q))
        }
        // For 480×300 this divides by 3 × 75 × 120 = 27,000, giving the mean per-channel gap on a
        // 0-255 scale.
        return total / (3.0 * (a.height / 4) * (a.width / 4))
    }

    /** Lets the app run for ms and tells whether count stayed where it was. */
    private fun stays(ms: Long, count: () -> Int): Boolean {
        val before = count()
        device.sleep(ms)
        // Only the two end values are compared, so the check passes when the count is equal at
        // both ends of the wait.
        return count() == before
    }

    @Test fun miniScreenSendsTheAppsScreenAfterConsentUntilTheClassEnds() {
        device.joinClass(station)
        station.send("[CMD] __screen_capture_start__")
        device.shareScreen()
        device.waitFor("two mini screen frames") { station.screenFrames.size >= 2 }
        val frame = decode(station.screenFrames.last())
        assertEquals(480 to 300, frame.width to frame.height)
        // The screenshot is scaled to the frame's 480×300 so difference can compare them pixel by
        // pixel.
        val screen = Bitmap.createScaledBitmap(decode(device.shot("mini-screen").readBytes()), 480, 300, true)
        // A mean gap below 12 of 255 per channel counts as the same picture, allowing for JPEG and
        // scaling differences.
        assertTrue("the frame is the app's screen", difference(frame, screen) < 12)

        // Dropping the client must end capture by itself, with no stop command sent.
        station.dropClient()
        device.waitFor("the capture to end with the class") { !ScreenCaptureService.isCaptureActive() }
        assertTrue(stays(1500) { station.screenFrames.size })
    }

    @Test fun sampleSourcePushesFramesToTheRelayWithItsTokenUntilStopped() {
        device.joinClass(station)
        station.send(station.sampleSourceCommand())
        device.shareScreen()
        device.waitFor("frames at the relay") { station.relayFrames.size >= 3 }
        assertEquals(640, decode(station.relayFrames.first()).width)
        station.send("[CMD] __sample_native_source_stop__")
        // Lets frames already in flight arrive before the count is sampled.
        device.sleep(500)
        assertTrue("the stop ends the frames", stays(1500) { station.relayFrames.size })

        // With a wrong token the relay refuses the source, so frames must not resume.
        station.send(station.sampleSourceCommand(badToken = true))
        device.waitFor("the relay to refuse the source") { station.relayRefusals.get() >= 1 }
        assertTrue(stays(1000) { station.relayFrames.size })
    }

    @Test fun refusedConsentSaysSoAndSendsNothing() {
        device.joinClass(station)
        station.send("[CMD] __screen_capture_start__")
        device.shareScreen(allow = false)
        device.waitFor("the app's message") { ShadowToast.getTextOfLatestToast() == "Chưa được cấp quyền chia sẻ màn hình" }
        device.sleep(1500)
        assertFalse(ScreenCaptureService.isCaptureActive())
        assertTrue(station.screenFrames.isEmpty())
    }
}
