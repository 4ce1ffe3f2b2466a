/*
 * Tests the connect screen. Launched alone, the app shows the connect card in the not-connected
 * state. With a station running, the app lists it by name and 127.0.0.1. Picking it fills the IP
 * field and saves the station's server id in TeacherIdentityStore.
 */
package com.example.vidoclient.ui.screen

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.example.vidoclient.network.discovery.TeacherIdentityStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.Device
import stubs.TeacherStation

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Device.TABLET)
class ConnectScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val device = Device(compose)
    private val station = TeacherStation()

    @After fun tearDown() {
        device.close()
        station.stop()
    }

    @Test fun startsToTheConnectScreen() {
        device.launch()
        device.waitFor("the connect card") { device.shows("Vào lớp") }
        assertTrue(device.shows("Tên / IP máy giáo viên"))
        assertTrue(device.shows("Chưa kết nối"))
    }

    @Test fun foundTeacherIsListedAndPickingItFillsTheIp() {
        station.start()
        device.launch()
        // tap waits for the entry, so the station must be discovered first.
        device.tap("Lớp học VIDO - 127.0.0.1")
        assertTrue(device.texts().contains("127.0.0.1"))
        assertEquals(station.serverId, TeacherIdentityStore.savedServerId(RuntimeEnvironment.getApplication()))
    }
}
