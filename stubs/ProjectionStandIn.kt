// STAND-IN: the device's screen capture (MediaProjection), which Robolectric lacks. A consent the
// user gave yields a projection whose virtual display shows the app's own window: Device draws the
// window into the display's surface as it runs, as the screen compositor would. The shadows are
// named in robolectric.properties.
package stubs

import android.app.Activity
import android.content.Intent
import android.hardware.display.VirtualDisplay
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.view.Surface
import android.view.View
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow

@Implements(MediaProjectionManager::class)
class ProjectionManagerStandIn {
    @Implementation fun getMediaProjection(resultCode: Int, resultData: Intent): MediaProjection? =
        if (resultCode == Activity.RESULT_OK) Shadow.newInstanceOf(MediaProjection::class.java) else null
}

@Implements(MediaProjection::class)
class ProjectionStandIn {
    companion object {
        /** The surface of the virtual display the app made, while it lasts. */
        @Volatile var surface: Surface? = null
        private var lastShown = 0L

        /** Draws view into the virtual display, four times a second at most. */
        fun show(view: View) {
            val target = surface?.takeIf { it.isValid } ?: return
            if (System.currentTimeMillis() - lastShown < 250) return
            lastShown = System.currentTimeMillis()
            val canvas = target.lockHardwareCanvas()
            view.draw(canvas)
            target.unlockCanvasAndPost(canvas)
        }
    }

    private var callback: MediaProjection.Callback? = null

    @Implementation fun registerCallback(callback: MediaProjection.Callback, handler: Handler?) {
        this.callback = callback
    }

    @Implementation fun unregisterCallback(callback: MediaProjection.Callback) {
        this.callback = null
    }

    @Implementation fun createVirtualDisplay(
        name: String, width: Int, height: Int, dpi: Int, flags: Int, surface: Surface?,
        callback: VirtualDisplay.Callback?, handler: Handler?
    ): VirtualDisplay {
        ProjectionStandIn.surface = surface
        return Shadow.newInstanceOf(VirtualDisplay::class.java)
    }

    @Implementation fun stop() {
        surface = null
        callback?.onStop()
    }
}

@Implements(VirtualDisplay::class)
class VirtualDisplayStandIn {
    @Implementation fun release() {
        ProjectionStandIn.surface = null
    }
}
