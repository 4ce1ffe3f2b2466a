/*
 * Checks joining, losing, leaving and raising a hand in class against a TeacherStation. The
 * station records every line it receives, and the tests match JSON fragments in those lines as
 * plain substrings. policy builds an exit-policy message for a fixed authority, and ack builds the
 * revision-and-status fragment expected in the device's reply. The station is created unstarted
 * and started by join.
 */
package com.example.vidoclient.network

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.example.vidoclient.network.discovery.TeacherIdentityStore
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
import stubs.Device
import stubs.TeacherStation

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Device.TABLET)
class ClassConnectionTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val device = Device(compose)
    private val station = TeacherStation()
    private val app get() = RuntimeEnvironment.getApplication()

    @After fun tearDown() {
        device.close()
        station.stop()
    }

    private fun join() = device.joinClass(station.start())

    private fun policy(revision: Int, password: String) =
        """{"type":"student_exit_policy","authority":"lop-10a","revision":$revision,"password":"$password"}"""

    private fun ack(revision: Int, status: String) =
        """"revision":$revision,"status":"$status""""

    @Test fun joinSendsHelloAndShowsTheConnectedCards() {
        join()
        device.waitFor("hello") { station.hasReceived("\"type\":\"hello\"") }
        val hello = station.received().first { it.contains("\"type\":\"hello\"") }
        // The hello carries the student's name and the client id kept by DeviceIdStore.
        assertTrue(hello.contains("\"student_name\":\"Nguyễn Văn An\""))
        assertTrue(hello.contains("\"client_id\":\"${DeviceIdStore.getClientId(app)}\""))
        assertTrue(device.shows("Đã kết nối"))
        assertTrue(device.shows("Học viên: Nguyễn Văn An"))
        assertTrue(device.shows("Giơ tay"))
        // The welcome carried the station's id: the pin stays on it.
        assertTrue(TeacherIdentityStore.confirmWelcome(app, station.serverId, "127.0.0.1", 19100))
        // A random server id at the same address and port is not confirmed.
        assertFalse(TeacherIdentityStore.confirmWelcome(app, java.util.UUID.randomUUID().toString(), "127.0.0.1", 19100))
    }

    @Test fun lostConnectionReturnsToTheConnectScreen() {
        join()
        station.dropClient()
        // The service stops itself once the connection has ended.
        device.waitFor("the connect screen") { device.shows("Vào lớp") && device.services.isEmpty() }
        assertTrue(device.shows("Mất kết nối máy giáo viên"))
    }

    @Test fun leavingNeedsTheProtectionPassword() {
        join()
        // The send is retried inside waitFor until it succeeds, since the station may not have the
        // device's connection yet.
        device.waitFor("the station's client") { station.send(policy(2, "bimat")) }
        device.waitFor("the OK ack") { station.hasReceived(ack(2, "OK")) }
        // Revision 1 is lower than the accepted 2, so it is answered STALE and the password stays
        // bimat.
        station.send(policy(1, "cu"))
        device.waitFor("the STALE ack") { station.hasReceived(ack(1, "STALE")) }
        // Revision 3 with an empty password is answered ERROR and also leaves bimat in force, as
        // the leave below shows.
        station.send("""{"type":"student_exit_policy","authority":"lop-10a","revision":3,"password":""}""")
        device.waitFor("the ERROR ack") { station.hasReceived(ack(3, "ERROR")) }

        device.tap("Rời lớp")
        device.type("Mật khẩu", "sai")
        device.tap("Xác nhận")
        device.waitFor("the store's message") { device.shows("Mật khẩu không đúng") }
        // A wrong password keeps the socket open.
        assertTrue(VidoSocketHolder.socketClient != null)

        device.type("Mật khẩu", "bimat")
        device.tap("Xác nhận")
        device.waitFor("the connect screen") { device.shows("Vào lớp") }
        // The right password closes the connection and clears the held socket.
        assertEquals(null, VidoSocketHolder.socketClient)
    }

    @Test fun raiseHandIsSentThenLowered() {
        join()
        device.tap("🙋 Giơ tay")
        device.waitFor("raise_hand true") { station.hasReceived("""{"type":"raise_hand","enabled":true}""") }
        device.tap("🙋 Hạ tay")
        device.waitFor("raise_hand false") { station.hasReceived("""{"type":"raise_hand","enabled":false}""") }
    }
}
