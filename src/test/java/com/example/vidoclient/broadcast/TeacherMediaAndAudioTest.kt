/*
 * Robolectric tests of the teacher's media commands. They cover a media player driven by open,
 * resume, pause, seek, speed, volume and stop commands, and an HLS audio stream with its banner
 * and foreground service type. They also cover Opus audio, whose status reports go back to the
 * station as JSON lines. After stopping both audio session managers, tearDown pumps the device so
 * their stop is handled before the next test starts.
 */
package com.example.vidoclient.broadcast

import android.content.pm.ServiceInfo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.example.vidoclient.broadcast.audiobroadcast.AudioBroadcastSessionManager
import com.example.vidoclient.broadcast.audiobroadcast.OpusAudioSessionManager
import com.example.vidoclient.network.VidoClientForegroundService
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
import stubs.DeviceMedia
import stubs.TeacherStation
import java.io.File
import java.net.DatagramSocket
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Device.TABLET)
class TeacherMediaAndAudioTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val device = Device(compose)
    private val station = TeacherStation().start()
    private val mp3 = File("stubs/teacher-media.mp3")

    @After fun tearDown() {
        device.close()
        station.stop()
        // The players are objects for the whole run: the next test starts with none.
        AudioBroadcastSessionManager.stop()
        OpusAudioSessionManager.stop()
        device.pump()
    }

    /**
     * Finds the first PlayerView across all of the device's windows and returns its player, or
     * null while none is shown.
     */
    private fun player(): Player? =
        device.windows().flatMap(device::views).filterIsInstance<PlayerView>().firstOrNull()?.player

    /**
     * Adds the command prefix, then pumps so the app handles the command before the caller checks
     * its effect.
     */
    private fun teacher(command: String) {
        station.send("[CMD] $command")
        device.pump()
    }

    /**
     * Keeps the received lines that mention audio_opus_status, parses each as JSON and keeps those
     * for one session. A matching line that isn't JSON makes JSONObject throw.
     */
    private fun opusStatuses(session: String) = station.received()
        .filter { it.contains("\"audio_opus_status\"") }
        .map(::JSONObject)
        .filter { it.getString("session_id") == session }

    /**
     * Reads the type the app's foreground service currently has, so a test can check the media
     * playback bit.
     */
    private fun serviceType() =
        device.services.getValue(VidoClientForegroundService::class.java.name).get().foregroundServiceType

    @Test fun mediaPlayerOpensAtTheGivenPositionAndVolumeAndFollowsEachCommand() {
        device.joinClass(station)
        teacher("__media_open__|${station.serve(mp3)}|pos=5|vol=50")
        device.waitFor("the media to load") { player()?.playbackState == Player.STATE_READY }
        val player = player()!!
        // pos is in seconds and vol in percent: pos=5 becomes 5000 ms, and vol=50 becomes 0.5.
        assertEquals(5000L, player.currentPosition)
        assertEquals(0.5f, player.volume)
        // The media opens paused until the teacher resumes it.
        assertFalse(player.playWhenReady)

        teacher("__media_resume__")
        device.waitFor("the media to play on") { player.isPlaying && player.currentPosition > 5000L }
        teacher("__media_pause__")
        device.waitFor("the media to pause") { !player.isPlaying }
        teacher("__media_setpos__|8")
        device.waitFor("the seek") { player.currentPosition == 8000L }
        teacher("__media_speed__|1.5")
        device.waitFor("the speed") { player.playbackParameters.speed == 1.5f }
        teacher("__media_volume__|20")
        // Volume 20 becomes 0.2, on the same percent scale as at open.
        device.waitFor("the volume") { player.volume == 0.2f }
        teacher("__media_stop__")
        // Stop rewinds to 0 and leaves the player paused.
        device.waitFor("the stop") { player.currentPosition == 0L && !player.playWhenReady }

        // Closing the player and reopening it from the app must load the media again.
        device.tap("✕")
        device.tap("🎬 Xem phương tiện")
        device.waitFor("the player again") { player()?.playbackState == Player.STATE_READY }
    }

    @Test fun hlsAudioPlaysTheLivePlaylistWithItsBannerUntilStopped() {
        device.joinClass(station)
        station.send(station.hlsCommand(mp3))
        device.waitFor("the teacher's audio banner") { device.shows("🔊 Giáo viên đang phát âm thanh") }
        device.waitFor("the sound to play") { DeviceMedia.audioOut.get() > 0 }
        assertTrue(station.webRequests.any { it.matches(Regex("/live/\\d+\\.mp3")) })
        // While the stream plays, the service type includes media playback; the stop below clears
        // just that bit.
        assertTrue(serviceType() and ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK != 0)

        teacher("__teacher_audio_stream_stop__")
        device.waitFor("the banner to go") { !device.shows("Giáo viên đang phát âm thanh") }
        assertFalse(AudioBroadcastSessionManager.state.value.active)
        assertEquals(0, serviceType() and ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
    }

    @Test fun opusAudioPlaysOnlyTheTeachersPacketsAndReportsItsProgress() {
        device.joinClass(station)
        // A command naming another sender: the receiver gets none of its packets and reports
        // RETRY.
        station.send(station.opusCommand(40100, from = "127.0.0.2"))
        val stranger = station.opusSession
        device.waitFor("the receiver to miss the packets") { opusStatuses(stranger).any { it.getString("status") == "RETRY" } }
        assertTrue(opusStatuses(stranger).all { it.getInt("packets") == 0 })

        station.send(station.opusCommand(40100))
        val session = station.opusSession
        device.waitFor("two PLAYING reports") { opusStatuses(session).count { it.getString("status") == "PLAYING" } >= 2 }
        val statuses = opusStatuses(session)
        // A session's first report is READY, before any PLAYING.
        assertEquals("READY", statuses.first().getString("status"))
        val playing = statuses.filter { it.getString("status") == "PLAYING" }.map { it.getInt("packets") }
        // Each PLAYING report counts strictly more packets than the one before it.
        assertTrue("packets grow: $playing", playing.zipWithNext().all { (a, b) -> b > a })

        station.send(station.stopOpus())
        device.waitFor("STOPPED") { opusStatuses(session).any { it.getString("status") == "STOPPED" } }
    }

    @Test fun opusPrepareWithAMalformedSessionOrPortStartsNothing() {
        device.joinClass(station)
        // An upper-case session id here, and a port of 80 in the next command, are each refused.
        teacher("__teacher_audio_opus_prepare__|ABCDEF0123456789ABCDEF0123456789|127.0.0.1|40200")
        teacher("__teacher_audio_opus_prepare__|abcdef0123456789abcdef0123456789|127.0.0.1|80")
        device.sleep(1500)
        assertFalse(station.hasReceived("audio_opus_status"))
        // Binding port 40200 would throw if the refused prepare had left a socket open on it.
        DatagramSocket(InetSocketAddress("0.0.0.0", 40200)).close()
    }
}
