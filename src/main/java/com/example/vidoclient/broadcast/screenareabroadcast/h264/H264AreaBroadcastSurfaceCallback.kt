/*
 * Links a SurfaceView's surface lifecycle to the area-broadcast session manager, attaching the
 * Surface when it is created and detaching that same Surface when it is destroyed.
 */
package com.example.vidoclient.broadcast.screenareabroadcast.h264

import android.view.SurfaceHolder

import com.example.vidoclient.broadcast.screenareabroadcast.ScreenAreaBroadcastSessionManager

internal class H264AreaBroadcastSurfaceCallback : SurfaceHolder.Callback {
    override fun surfaceCreated(holder: SurfaceHolder) {
        ScreenAreaBroadcastSessionManager.attachH264Surface(holder.surface)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        // 尺寸变化无需处理。
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // The destroyed surface is passed in, so the manager learns which surface is going away.
        ScreenAreaBroadcastSessionManager.detachH264Surface(holder.surface)
    }
}
