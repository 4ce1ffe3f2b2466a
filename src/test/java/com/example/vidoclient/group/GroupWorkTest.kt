/*
 * Covers group membership, leader votes, group voice and group presentations end to end: the
 * station sends each command, and the tests watch the panel texts, the running services and the
 * station's mixer counters. joinGroup waits for the group badge. voiceIsLive waits until the mixer
 * has taken over ten frames at a nonzero level. audioGrows waits until the device's audio output
 * passes its value at entry by more than 16,000. tearDown resets the router and stops the voice
 * and presentation managers, because these outlive each test.
 */
package com.example.vidoclient.group

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.example.vidoclient.group.bridge.GroupCommandRouter
import com.example.vidoclient.group.presentation.GroupPresentationSessionManager
import com.example.vidoclient.group.session.GroupSessionStore
import com.example.vidoclient.group.voice.GroupVoiceForegroundService
import com.example.vidoclient.group.voice.GroupVoiceSessionManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.Device
import stubs.DeviceMedia
import stubs.TeacherStation
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Device.TABLET)
class GroupWorkTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val device = Device(compose)
    private val station = TeacherStation().start()

    @After fun tearDown() {
        device.close()
        station.stop()
        // The group's managers are objects for the whole run: the next test starts without a group.
        GroupCommandRouter.disconnected()
        GroupVoiceSessionManager.stop()
        GroupPresentationSessionManager.stop()
    }

    /**
     * The default group 3 matches voiceCommand(3) and presentationCommand(3) and the badge labels
     * the tests tap.
     */
    private fun joinGroup(group: Int = 3) {
        device.joinClass(station)
        station.send(station.groupCommand(group))
        device.waitFor("the group") { device.shows("👥 Nhóm $group") }
    }

    private fun voiceIsLive() {
        station.send(station.voiceCommand(3))
        device.waitFor("the mixer to hear the student") { station.mixerFrames.get() > 10 && station.mixerLevel.get() > 0 }
    }

    private fun audioGrows(what: String) {
        // The output is read on entry, so only audio played after this call counts toward the
        // 16,000.
        val before = DeviceMedia.audioOut.get()
        device.waitFor(what) { DeviceMedia.audioOut.get() > before + 16_000 }
    }

    @Test fun panelShowsTheGroupAndItsMembersUntilTheSessionEndsOrTheClassDrops() {
        joinGroup()
        device.tap("👥 Nhóm 3")
        device.waitFor("the members") { device.shows("Danh sách thành viên (3)") }
        val rows = listOf("Nguyễn Văn An (Bạn)", "Trực tuyến", "👑 Trần Thị Bình", "Trực tuyến", "Lê Văn Cường", "Ngoại tuyến")
        // indexOfSubList needs the six texts to appear consecutively and in this order, with each
        // name directly followed by its online status; on failure the message lists every text on
        // screen.
        assertTrue(device.texts().toString(), Collections.indexOfSubList(device.texts(), rows) >= 0)
        assertTrue(device.shows("Vai trò của bạn: Thành viên"))

        // Group 0 with end = true ends the session, so both the member list and the group badge
        // disappear.
        station.send(station.groupCommand(0, end = true))
        device.waitFor("the panel to close") { !device.shows("Danh sách thành viên") && !device.shows("👥 Nhóm") }

        station.send(station.groupCommand(4, selfLeader = true))
        device.waitFor("the new group") { GroupSessionStore.state.value?.isLeader == true }
        // Dropping the connection must clear the stored group, even one where this student is
        // leader.
        station.dropClient()
        device.waitFor("the group to be reset") { GroupSessionStore.state.value == null }
    }

    @Test fun voteDialogSendsTheStudentsVoteAndClosesOnTheTeachersEnd() {
        joinGroup()
        station.send(station.voteCommand("start"))
        device.waitFor("the vote") { device.shows("Bầu nhóm trưởng — Nhóm 3") }
        // Only online members are candidates.
        assertFalse(device.shows("Lê Văn Cường"))
        device.tap("Trần Thị Bình")
        device.waitFor("the teacher's ack") { device.shows("Giáo viên đã nhận phiếu bầu") }
        // The vote reaches the station as vote followed by the chosen member's id.
        assertTrue(station.hasReceived("vote hs-binh"))
        assertTrue(device.shows("Đã gửi phiếu cho: Trần Thị Bình"))

        station.send(station.voteCommand("end"))
        device.waitFor("the vote to close") { !device.shows("Bầu nhóm trưởng") }
    }

    @Test fun groupVoiceTalksWithItsGroupsMixerAndSendsSilenceWhileMuted() {
        joinGroup()
        // Group voice for another group is not this student's.
        station.send(station.voiceCommand(7))
        // The 1.5 s wait gives a voice command for group 7 time to act; the voice service must
        // still not be running afterward.
        device.sleep(1_500)
        assertFalse(device.services.containsKey(GroupVoiceForegroundService::class.java.name))

        voiceIsLive()
        assertTrue(device.services.containsKey(GroupVoiceForegroundService::class.java.name))
        audioGrows("the mixer's audio to play")

        device.tap("👥 Nhóm 3")
        device.tap("Tắt micro")
        // Muting brings the mixer level to 0.
        device.waitFor("silence") { station.mixerLevel.get() == 0 }
        val frames = station.mixerFrames.get()
        // Because frames keep arriving while the level stays 0, muting is shown to send silence
        // rather than stop the stream.
        device.waitFor("frames to go on") { station.mixerFrames.get() > frames + 10 }
        assertEquals(0, station.mixerLevel.get())

        // The stop is sent as a raw command line, and it must both stop the service and return the
        // manager to IDLE.
        station.send("[CMD] __group_voice__|stop")
        device.waitFor("the voice service to stop") { !device.services.containsKey(GroupVoiceForegroundService::class.java.name) }
        assertEquals(GroupVoiceSessionManager.Phase.IDLE, GroupVoiceSessionManager.state.value.phase)
        // The standard 8000 Hz rate is a format the teacher may announce.
        assertTrue(GroupVoiceSessionManager.noteAudioConfig("[CMD] __audio_config__|160|8000"))
        GroupVoiceSessionManager.noteAudioConfig("[CMD] __audio_config__|320|16000")
    }

    @Test fun presentationPausesGroupVoiceAndPlaysTheRelaysAudioUntilItStops() {
        joinGroup()
        voiceIsLive()

        station.send(station.presentationCommand(3))
        // Exactly one listener on the relay means the device joined the presentation once.
        device.waitFor("the relay's listener") { station.presentationListeners.get() == 1 }
        // A mixer level of 0 while presenting shows that group voice has paused.
        device.waitFor("group voice to pause") { station.mixerLevel.get() == 0 }
        // While paused, the mixer's audio is dropped: what plays is the relay's.
        audioGrows("the presentation's audio to play")

        station.send(station.presentationCommand(0, stop = true))
        // Stopping the presentation must both leave the relay and let group voice reach a nonzero
        // level again.
        device.waitFor("the relay to be left") { station.presentationListeners.get() == 0 }
        device.waitFor("group voice to resume") { station.mixerLevel.get() > 0 }
        // ifEmpty turns an empty id into null, so the assertion passes only when no presentation
        // id is left.
        assertNull(GroupPresentationSessionManager.state.value.presentationId.ifEmpty { null })
    }
}
