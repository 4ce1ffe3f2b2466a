/*
 * Checks the teacher's lock, internet-block and close-apps commands on the device: the station
 * sends raw [CMD] lines, and the tests inspect the overlay window, the lock store, the VPN service
 * and the activity's lifecycle. The station is built unstarted, so
 * aStoredLockComesBackWhenTheAppStarts can launch without joining; the other tests start it while
 * joining. tearDown hides any lock through StudentScreenLockManager before closing the device.
 */
package com.example.vidoclient.lock

import android.app.Service
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.FrameLayout
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.Lifecycle
import com.example.vidoclient.common.appforeground.VidoForegroundCoordinator
import com.example.vidoclient.network.VidoNetBlockVpnService
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings
import stubs.Device
import stubs.TeacherStation

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Device.TABLET)
class ClassroomControlTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val device = Device(compose)
    private val station = TeacherStation()
    /**
     * A getter, so each use reads the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @After fun tearDown() {
        StudentScreenLockManager.hide(app)
        device.close()
        station.stop()
    }

    /**
     * The overlay is the first window whose class is exactly FrameLayout; a subclass would not
     * match.
     */
    private fun lockOverlay() = device.windows().first { it.javaClass == FrameLayout::class.java }

    @Test fun lockShowsTheMessageSwallowsTapsAndUnlockRemovesIt() {
        device.joinClass(station.start())
        station.send("[CMD] __lock_screen__|Kiểm tra 15 phút")
        device.waitFor("the lock") { device.shows("Kiểm tra 15 phút") }
        assertTrue(device.shows("Vui lòng chờ giáo viên mở khóa"))
        val overlay = lockOverlay()
        val time = SystemClock.uptimeMillis()
        // dispatchTouchEvent returning true for a down event at (10, 10) shows the overlay
        // consumed the tap instead of letting it through.
        assertTrue(overlay.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10f, 10f, 0)))

        station.send("[CMD] __unlock_screen__")
        device.waitFor("the unlock") { !device.shows("Vui lòng chờ giáo viên mở khóa") }
        // Unlocking must also clear the stored flag; otherwise the lock would come back at the
        // next start, as the next test shows.
        assertFalse(StudentScreenLockStore.isLocked(app))
    }

    @Test fun aStoredLockComesBackWhenTheAppStarts() {
        // What a lock leaves behind when the app's process ends while locked.
        StudentScreenLockStore.setLocked(app, true, "Kiểm tra 15 phút")
        // Overlay permission is granted so that the stored lock can be drawn when the app
        // launches.
        ShadowSettings.setCanDrawOverlays(true)
        device.launch()
        device.waitFor("the lock") { device.shows("Kiểm tra 15 phút") }
    }

    @Test fun internetBlockAsksConsentOnceAndRunsTheVpnInTheForeground() {
        // Consent is withheld at first and given by device.consent() after joining.
        Device.withoutVpnConsent()
        device.joinClass(station.start())
        device.consent()
        station.send("[CMD] __internet_block__|1")
        val name = VidoNetBlockVpnService::class.java.name
        device.waitFor("the VPN service") { device.services[name] != null }
        val vpn: Service = device.services[name]!!.get()
        // A running foreground state with a notification shows the VPN service runs in the
        // foreground.
        assertFalse(shadowOf(vpn).isForegroundStopped)
        assertTrue(shadowOf(vpn).lastForegroundNotification != null)

        station.send("[CMD] __internet_block__|0")
        device.waitFor("the VPN service to stop") { device.services[name] == null }
        // Over one on-and-off cycle the consent screen is started exactly once.
        assertTrue(device.startedIntents.count { it.contains(Device.VPN_CONSENT) } == 1)
    }

    @Test fun closeAppsBringsTheAppToTheFront() {
        device.joinClass(station.start())
        // Moving the activity to CREATED takes it out of the resumed state, so the close-apps
        // command has to bring it back.
        device.scenario.moveToState(Lifecycle.State.CREATED)
        assertFalse(VidoForegroundCoordinator.isUiResumed())
        station.send("[CMD] __close_apps__")
        device.waitFor("the app in front") { VidoForegroundCoordinator.isUiResumed() }
    }
}
