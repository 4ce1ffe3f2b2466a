/*
 * Checks student recording, teacher-driven recording and the teaching audio lines against a
 * TeacherStation. The recording tests read the latest recording through StudentRecordingStore and
 * the station's upload folder. The audio tests measure the device's audio output and the station's
 * audio client count and talk bytes. tearDown cancels any recording through the store after
 * closing the device and stopping the station.
 */
package com.example.vidoclient.record

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.Lifecycle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.Device
import stubs.DeviceMedia
import stubs.TeacherStation

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Device.TABLET)
class RecordingAndTeachingAudioTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val device = Device(compose)
    private val station = TeacherStation()
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use goes through StudentRecordingStore for the current application.
     */
    private val recorder get() = StudentRecordingStore.get(app)

    @After fun tearDown() {
        device.close()
        station.stop()
        recorder.cancelSilently()
    }

    private fun recordedBytes(): ByteArray =
        app.contentResolver.openInputStream(recorder.getLatestRecordingUriForSending()!!)!!.use { it.readBytes() }

    @Test fun recordPlayBackAndSubmit() {
        device.joinClass(station.start())
        device.tap("🎙️ Ghi âm")
        device.waitFor("recording") { device.shows("⏹️ Dừng ghi âm") }
        device.sleep(2000)
        device.tap("⏹️ Dừng ghi âm")
        val size = recordedBytes().size
        // 2 s at 128 kbit/s is 256,000 bits, or 32,000 bytes; the range allows for container
        // overhead and timing.
        assertTrue("2 s at 128 kbit/s", size in 28_000..40_000)

        device.tap("▶️ Nghe lại ghi âm")
        device.waitFor("playback") { device.shows("⏹️ Dừng nghe") }
        // The play label coming back means playback ended by itself.
        device.waitFor("the end of the playback") { device.shows("▶️ Nghe lại ghi âm") }

        device.tap("📤 Nộp ghi âm")
        device.waitFor("the upload") { station.uploadDir.listFiles()?.any { it.name.endsWith(".m4a") } == true }
        // Exactly one upload must exist, with the same length as the local recording.
        assertEquals(size.toLong(), station.uploadDir.listFiles()!!.single().length())
    }

    @Test fun teachersRecordingGoesOnWhileHiddenAndIsChecked() {
        val session = "0123456789abcdef0123456789abcdef"
        device.joinClass(station.start())
        station.send("[CMD] __record_session__|$session")
        station.send("[CMD] __record_start__")
        device.waitFor("the recording service") { TeacherRecordingForegroundService.isSessionActive() }
        // With the activity moved to CREATED, recording is checked after 1 s to show it continues
        // while the UI is hidden.
        device.scenario.moveToState(Lifecycle.State.CREATED)
        device.sleep(1000)
        assertTrue(recorder.isRecording)
        station.send("[CMD] __record_stop__")
        // Either condition counts as stopped, and isRecording must be false afterward.
        device.waitFor("the service to stop") { device.services.isEmpty() || !TeacherRecordingForegroundService.isSessionActive() }
        assertFalse(recorder.isRecording)
        station.send("[CMD] __record_check__|$session")
        device.waitFor("READY") { station.hasReceived("\"session_id\":\"$session\",\"status\":\"READY\"") }
        // A session id that does not match the recorded one is answered FAIL.
        station.send("[CMD] __record_check__|ffffffffffffffffffffffffffffffff")
        device.waitFor("FAIL") { station.hasReceived("\"status\":\"FAIL\"") }
    }

    @Test fun listenPlaysTheTeachersPcmUntilStopped() {
        device.joinClass(station.start())
        val before = DeviceMedia.audioOut.get()
        station.send("[CMD] __teaching_listen__")
        device.waitFor("PCM at the audio output") { DeviceMedia.audioOut.get() > before + 10_000 }
        station.send("[CMD] __teaching_stop__")
        // The listen line counts as closed when the station has no audio clients left.
        device.waitFor("the listen line to close") { station.audioClients.get() == 0 }
    }

    @Test fun talkSendsTheMicrophoneOnlyWhenAllowed() {
        device.joinClass(station.start())
        device.refusePermissions = true
        station.send("[CMD] __teaching_talk__")
        device.waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "Chưa được cấp quyền micro" }
        // After a 300 ms wait, no audio client reached the station while the microphone was
        // refused.
        device.sleep(300)
        assertEquals(0, station.audioClients.get())

        device.refusePermissions = false
        station.send("[CMD] __teaching_talk__")
        val before = DeviceMedia.audioOut.get()
        // Both directions must flow: over 5,000 talk bytes at the station and over 5,000 more at
        // the device's output.
        device.waitFor("PCM both ways") { station.talkBytes.get() > 5_000 && DeviceMedia.audioOut.get() > before + 5_000 }
        station.send("[CMD] __teaching_stop__")
    }

    @Test fun audioConfigChangesTheFrameAndIgnoresAnInvalidRate() {
        device.joinClass(station.start())
        station.send("[CMD] __audio_config__|160|8000")
        // 44100 is ignored; had it been taken, the frame would be 320 samples and the write 320 ×
        // 2 channels × 2 bytes = 1,280.
        station.send("[CMD] __audio_config__|320|44100")
        station.send("[CMD] __teaching_listen__")
        device.waitFor("PCM at the audio output") { DeviceMedia.lastAudioWrite.get() > 0 }
        // 160 mono samples become 160 stereo 16-bit frames.
        assertEquals(640L, DeviceMedia.lastAudioWrite.get())
        station.send("[CMD] __teaching_stop__")
    }
}
